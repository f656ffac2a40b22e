package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JList

/** Acción de teclado: activa la categoría seleccionada sin pasar el foco a las filas. */
internal class CategoryEnterAction(
    private val list: JList<LiveCategory>,
    private val screen: LiveScreen,
) : AbstractAction() {
    override fun actionPerformed(event: ActionEvent) {
        // selectedIndex is -1 when nothing is selected, and then nothing is activated.
        if (list.selectedIndex >= 0) screen.activateCategory(list.selectedIndex, fromMouse = true)
    }
}
