/*
 * Swing Icon of a fixed square size that draws one glyph through GrnGlyphs. The color lambda is
 * called on every paint, so a changed color shows on the next repaint without a new icon.
 */
package dev.valvitix.desktop.client

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.Icon

class GrnIcon(
    private val glyph: GrnGlyph,
    private val size: Int,
    private val color: () -> Color = { Grn.accent },
) : Icon {
    override fun getIconWidth(): Int = size

    override fun getIconHeight(): Int = size

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            Grn.paintQuality(g2)
            // Moves the origin to the icon's slot so the glyph is drawn from (0, 0).
            g2.translate(x, y)
            GrnGlyphs.paint(g2, glyph, size.toFloat(), color())
        } finally {
            g2.dispose()
        }
    }
}
