/*
 * Opens the same item menu from the keyboard, placing it relative to the selected cell instead of
 * a mouse point.
 */
package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JList

internal class ShowMenuAction(
    private val list: JList<*>,
    private val show: (Int, Int) -> Unit,
) : AbstractAction() {
    override fun actionPerformed(event: ActionEvent) {
        val index = list.selectedIndex
        if (index < 0) return
        // No menu opens if there are no bounds; a cell at (0, 48) puts the menu at (24, 72).
        val bounds = list.getCellBounds(index, index) ?: return
        show(bounds.x + 24, bounds.y + 24)
    }
}
