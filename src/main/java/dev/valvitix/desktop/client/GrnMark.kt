/*
 * Non-focusable component that shows the brand glyph in the ClientTheme.brand color. Its
 * preferred, minimum and maximum sizes are all size by size, so layouts keep it square. If it
 * still gets other bounds, painting uses the smaller side.
 */
package dev.valvitix.desktop.client

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.JComponent

import kotlin.math.min

class GrnMark(private val size: Int) : JComponent() {
    init {
        preferredSize = Dimension(size, size)
        minimumSize = preferredSize
        maximumSize = preferredSize
        isFocusable = false
        putClientProperty(Grn.CUSTOM, true)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            Grn.paintQuality(g2)
            GrnGlyphs.paint(g2, GrnGlyph.BRAND, min(width, height).toFloat(), ClientTheme.brand)
        } finally {
            g2.dispose()
        }
    }
}
