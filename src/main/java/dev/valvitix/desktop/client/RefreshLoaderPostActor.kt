/*
 * Adapts ClientController.postActor into a function type that takes an action and returns
 * postActor's Boolean result.
 */
package dev.valvitix.desktop.client

internal class RefreshLoaderPostActor(
    private val receiver: ClientController,
) : (() -> Unit) -> Boolean {
    override fun invoke(action: () -> Unit): Boolean {
        return receiver.postActor(action)
    }
}
