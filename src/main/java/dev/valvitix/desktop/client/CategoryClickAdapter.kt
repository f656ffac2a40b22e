package dev.valvitix.desktop.client

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JList

/**
 * Clic en una categoría: la activa y pasa el foco a las filas. Ignora clics
 * sobre el padding vacío bajo la última fila (locationToIndex devuelve el
 * ítem más cercano).
 */
internal class CategoryClickAdapter(
    private val list: JList<LiveCategory>,
    private val screen: LiveScreen,
) : MouseAdapter() {
    override fun mouseClicked(event: MouseEvent) {
        val index = list.locationToIndex(event.point)
        // locationToIndex returns the nearest row, so checking the cell bounds discards clicks
        // below the last row. An empty list gives -1.
        if (index < 0 || list.getCellBounds(index, index)?.contains(event.point) != true) return
        screen.activateCategory(index, fromMouse = false)
    }
}
