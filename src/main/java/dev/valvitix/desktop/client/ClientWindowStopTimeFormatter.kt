package dev.valvitix.desktop.client

internal class ClientWindowStopTimeFormatter(
    private val window: ClientWindow,
) : (Long) -> String {
    /**
     * Stop time text comes from the window's formatTime.
     */
    override fun invoke(value: Long): String = window.formatTime(value)
}
