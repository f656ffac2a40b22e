/*
 * Adapts the window's formatTime to a plain (Long) -> String function.
 */
package dev.valvitix.desktop.client

internal class ClientWindowOverlayTimeFormatter(
    private val window: ClientWindow,
) : (Long) -> String {
    override fun invoke(value: Long): String = window.formatTime(value)
}
