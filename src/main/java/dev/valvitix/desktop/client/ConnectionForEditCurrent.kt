/*
 * Wraps ClientController.connectionForEditCurrent with a fixed epoch and origin as a
 * Boolean-returning function value.
 */
package dev.valvitix.desktop.client

internal class ConnectionForEditCurrent(
    private val owner: ClientController,
    private val expectedSourceEpoch: Long,
    private val origin: SavedCatalogSource?,
) : () -> Boolean {
    override fun invoke(): Boolean =
        owner.connectionForEditCurrent(expectedSourceEpoch, origin)
}
