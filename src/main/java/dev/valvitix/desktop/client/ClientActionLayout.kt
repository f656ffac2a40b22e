/*
 * Lays out its components in rows from the leading edge and starts a new row when the next visible
 * component would pass the available width. The reported size counts every row, so the parent gets
 * taller instead of clipping. Preferred and minimum sizes come from the same pass, which only
 * changes which component size it reads.
 */
package dev.valvitix.desktop.client

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout

/** Acciones alineadas al inicio con salto real de línea cuando una opción larga no cabe. */
class ClientActionLayout : FlowLayout(FlowLayout.LEADING, 6, 4) {
    override fun preferredLayoutSize(target: Container): Dimension = measured(target, false)
    override fun minimumLayoutSize(target: Container): Dimension = measured(target, true)

    private fun measured(target: Container, minimum: Boolean): Dimension {
        synchronized(target.treeLock) {
            val insets = target.insets
            // A container with no width yet is measured as if it were 850 px wide, and the result
            // is never below 1. With zero insets and the default gaps, that leaves 850 − 12 = 838.
            val available = ((if (target.width > 0) target.width else 850) -
                insets.left - insets.right - hgap * 2).coerceAtLeast(1)
            var lineWidth = 0
            var lineHeight = 0
            var maxWidth = 0
            var height = 0
            fun finishLine() {
                if (lineHeight > 0) {
                    if (height > 0) height += vgap
                    height += lineHeight
                    maxWidth = maxOf(maxWidth, lineWidth)
                    lineWidth = 0
                    lineHeight = 0
                }
            }
            for (component in target.components.filter { it.isVisible }) {
                val size = if (minimum) component.minimumSize else component.preferredSize
                val gap = if (lineWidth == 0) 0 else hgap
                // A row breaks only when it already holds something, so a component wider than the
                // available width still gets a row of its own. For example, with 300 available,
                // widths 200 then 120 give 200 + 6 + 120 = 326, so the second component wraps.
                if (lineWidth > 0 && lineWidth + gap + size.width > available) finishLine()
                lineWidth += (if (lineWidth == 0) 0 else hgap) + size.width
                lineHeight = maxOf(lineHeight, size.height)
            }
            finishLine()
            return Dimension(
                maxWidth + insets.left + insets.right + hgap * 2,
                height + insets.top + insets.bottom + vgap * 2,
            )
        }
    }
}
