/*
 * Passes the selected row to screen.onPlay when triggered.
 */
package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JList

// Acción de teclado: reproduce la fila seleccionada.
internal class RowPlayAction(private val list: JList<LiveRow>,
                            private val screen: LiveScreen) : AbstractAction() {
    /**
     * selectedValue is null with no selection, so let never calls onPlay.
     */
    override fun actionPerformed(event: ActionEvent) { list.selectedValue?.let(screen.onPlay) }
}
