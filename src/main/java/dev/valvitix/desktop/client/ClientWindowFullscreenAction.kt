/*
 * Action that toggles the window's fullscreen state on each trigger.
 */
package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

internal class ClientWindowFullscreenAction(private val window: ClientWindow) : AbstractAction() {
    override fun actionPerformed(event: ActionEvent) {
        window.toggleFullscreen()
    }
}
