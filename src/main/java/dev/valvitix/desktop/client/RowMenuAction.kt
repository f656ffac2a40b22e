package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JList

/**
 * Menú contextual de canal desde el teclado: se ancla en la fila
 * seleccionada, a 48 px de su inicio y a media altura.
 */
internal class RowMenuAction(private val list: JList<LiveRow>,
                            private val screen: LiveScreen) : AbstractAction() {
    override fun actionPerformed(event: ActionEvent) {
        val index = list.selectedIndex
        if (index < 0) return
        val bounds = list.getCellBounds(index, index) ?: return
        // Example: a cell at y=120 with height 40 anchors the menu at (x+48, 140).
        screen.showChannelMenu(bounds.x + 48, bounds.y + bounds.height / 2)
    }
}
