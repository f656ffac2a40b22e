package dev.valvitix.desktop.client

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JList

/**
 * Al redimensionar, las alturas de las celdas de categoría se recalculan con
 * el ancho actual. Bump-then-reset = invalidación sincrónica de renderers cacheados.
 */
internal class CategoryResizeAdapter(private val list: JList<LiveCategory>) : ComponentAdapter() {
    override fun componentResized(event: ComponentEvent) {
        // Going from 10 to -1 changes the value, so the cached cell sizes are dropped even when
        // the height was already -1.
        list.setFixedCellHeight(10)
        list.setFixedCellHeight(-1)
    }
}
