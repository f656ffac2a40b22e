/*
 * Swing border that draws a rounded outline inside fixed padding. The outline switches to a
 * thicker accent stroke while the component owns focus.
 */
package dev.valvitix.desktop.client

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.geom.RoundRectangle2D

import javax.swing.border.AbstractBorder

/** Rounded field outline that thickens in the accent colour while focused. */
class FieldBorder : AbstractBorder() {
    override fun getBorderInsets(c: Component) = Insets(12, 16, 12, 16)
    override fun getBorderInsets(c: Component, insets: Insets): Insets {
        // Fills the caller's Insets with the same fixed padding as the one-argument overload and
        // returns that same object.
        insets.top = 12; insets.left = 16; insets.bottom = 12; insets.right = 16
        return insets
    }
    override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
        val g2 = g.create() as Graphics2D
        try {
            Grn.paintQuality(g2)
            val focused = c.isFocusOwner
            val stroke = if (focused) 3f else 1f
            // A stroke is centred on its path, so the shape moves in by half the stroke plus half
            // a pixel. That is 2f for the focused 3f stroke and 1f otherwise, which keeps the line
            // inside the bounds.
            val inset = stroke / 2f + 0.5f
            g2.color = if (focused) Grn.accent else Grn.outline
            g2.stroke = BasicStroke(stroke)
            g2.draw(RoundRectangle2D.Float(
                x + inset, y + inset, width - inset * 2, height - inset * 2, 32f, 32f,
            ))
        } finally { g2.dispose() }
    }
}
