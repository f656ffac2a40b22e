/*
 * Routes channel-list mouse events to LiveScreen: a single left click on an item plays, and a
 * popup trigger opens the channel menu.
 */
package dev.valvitix.desktop.client

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JList
import javax.swing.SwingUtilities

/**
 * Clic izquierdo sobre un ítem = reproducir. Disparador de popup = menú
 * contextual del canal bajo el puntero.
 */
internal class RowMouseAdapter(
    private val list: JList<LiveRow>,
    private val screen: LiveScreen,
) : MouseAdapter() {
    override fun mouseClicked(event: MouseEvent) {
        if (SwingUtilities.isLeftMouseButton(event) && event.clickCount == 1 && Grn.onItem(list, event)) {
            list.selectedValue?.let(screen.onPlay)
        }
    }

    /**
     * Both press and release are checked because the popup trigger fires on different events
     * depending on the platform.
     */
    override fun mousePressed(event: MouseEvent) = popup(event)
    override fun mouseReleased(event: MouseEvent) = popup(event)

    private fun popup(event: MouseEvent) {
        if (!event.isPopupTrigger) return
        val index = list.locationToIndex(event.point)
        if (index < 0) return

        // Selecting first makes the selection match the row under the pointer before the menu
        // opens.
        list.selectedIndex = index
        screen.showChannelMenu(event.x, event.y)
    }
}
