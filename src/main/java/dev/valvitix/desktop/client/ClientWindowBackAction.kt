/*
 * Swing action whose every trigger asks the owning window to navigate back.
 */
package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

internal class ClientWindowBackAction(private val window: ClientWindow) : AbstractAction() {
    override fun actionPerformed(event: ActionEvent) {
        window.navigateBack()
    }
}
