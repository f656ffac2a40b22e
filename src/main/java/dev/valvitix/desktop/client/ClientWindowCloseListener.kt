/*
 * Forwards every window-closing event to the window's close request.
 */
package dev.valvitix.desktop.client

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

internal class ClientWindowCloseListener(private val window: ClientWindow) : WindowAdapter() {
    override fun windowClosing(event: WindowEvent) {
        window.requestClose()
    }
}
