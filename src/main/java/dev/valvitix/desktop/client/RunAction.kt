package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

// Envuelve una función como acción de Swing.
internal class RunAction(private val run: () -> Unit) : AbstractAction() {
    /**
     * The event is ignored. run takes no arguments.
     */
    override fun actionPerformed(event: ActionEvent) = run()
}
