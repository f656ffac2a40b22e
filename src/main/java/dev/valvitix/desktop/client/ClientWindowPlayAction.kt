/*
 * Action that plays the window's current selection, the same call a double click makes.
 */
package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

internal class ClientWindowPlayAction(private val window: ClientWindow) : AbstractAction() {
    override fun actionPerformed(event: ActionEvent) {
        window.playSelected()
    }
}
