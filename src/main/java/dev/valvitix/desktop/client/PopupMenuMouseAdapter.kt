/*
 * Shows a context menu for a list item, checking both press and release because platforms differ
 * on which one is the popup trigger.
 */
package dev.valvitix.desktop.client

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JList

internal class PopupMenuMouseAdapter(
    private val list: JList<*>,
    private val show: (Int, Int) -> Unit,
) : MouseAdapter() {
    override fun mousePressed(event: MouseEvent) {
        popup(event)
    }

    override fun mouseReleased(event: MouseEvent) {
        popup(event)
    }

    private fun popup(event: MouseEvent) {
        if (!event.isPopupTrigger) return
        val index = list.locationToIndex(event.point)
        if (index >= 0) {
            // Selecting first lets the menu act on the item under the pointer.
            list.selectedIndex = index
            show(event.x, event.y)
        }
    }
}
