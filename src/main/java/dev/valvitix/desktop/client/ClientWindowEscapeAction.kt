/*
 * Action that leaves fullscreen when it is active and otherwise navigates back, so one trigger
 * serves both.
 */
package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

internal class ClientWindowEscapeAction(private val window: ClientWindow) : AbstractAction() {
    override fun actionPerformed(event: ActionEvent) {
        if (window.fullscreen.active) window.toggleFullscreen() else window.navigateBack()
    }
}
