/*
 * Swing action wrapping a callback, reported as enabled only while the window's current screen is
 * "player" and the window is not closing.
 */
package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

internal class ClientWindowBoundAction(
    private val window: ClientWindow,
    private val action: () -> Unit,
) : AbstractAction() {
    override fun isEnabled(): Boolean = window.currentScreen == "player" && !window.closing
    override fun actionPerformed(event: ActionEvent) = action()
}
