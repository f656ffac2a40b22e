/*
 * Adapts a plain callback to a Swing action; the event is ignored and the callback just runs.
 */
package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

internal class OpenAction(
    private val run: () -> Unit,
) : AbstractAction() {
    override fun actionPerformed(event: ActionEvent) {
        run()
    }
}
