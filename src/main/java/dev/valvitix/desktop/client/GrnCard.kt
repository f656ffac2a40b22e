/*
 * Panel that draws a rounded, outlined surface behind its children. Padding is applied as an empty
 * border, so child content stays clear of the edge.
 */
package dev.valvitix.desktop.client

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LayoutManager
import java.awt.geom.RoundRectangle2D

import javax.swing.BorderFactory
import javax.swing.JPanel

open class GrnCard(
    layout: LayoutManager = BorderLayout(),
    private val padding: Int = 16,
) : JPanel(layout) {
    init {
        // Non-opaque because the rounded corners are left unpainted and the parent must show
        // through them.
        isOpaque = false
        putClientProperty(Grn.CUSTOM, true)
        border = BorderFactory.createEmptyBorder(padding, padding, padding, padding)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            Grn.paintQuality(g2)
            // The half-pixel offset and one-pixel-smaller size keep the 1-pixel outline inside the
            // bounds.
            val card = RoundRectangle2D.Float(0.5f, 0.5f, width - 1f, height - 1f, 32f, 32f)
            g2.color = Grn.surface
            g2.fill(card)
            g2.color = Grn.outline
            g2.stroke = BasicStroke(1f)
            g2.draw(card)
        } finally {
            g2.dispose()
        }
    }
}
