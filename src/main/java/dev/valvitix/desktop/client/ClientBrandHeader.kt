/*
 * Builds the brand header: a 48 px painted mark on the left, with a bold name and a muted tagline
 * stacked to its right, over a transparent background. A nested component draws the mark on a
 * 128-unit design grid. It scales the grid to the smaller of its width and height, centres it, and
 * reads the theme's brand colour each time it paints.
 */
package dev.valvitix.desktop.client

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.UIManager

/** Marca compacta: el logotipo, el nombre y el lema. */
class ClientBrandHeader : JPanel() {
    init {
        layout = BorderLayout(12, 0)
        isOpaque = false
        border = BorderFactory.createEmptyBorder(8, 12, 8, 16)
        // When the look and feel defines no label font, this falls back to 12 pt Dialog, which
        // makes the name 12 × 1.25 = 15 pt.
        val base = UIManager.getFont("Label.font") ?: Font("Dialog", Font.PLAIN, 12)
        val names = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(JLabel("GRN Player").apply { font = base.deriveFont(Font.BOLD, base.size2D * 1.25f) })
            add(JLabel("Tu contenido, a tu ritmo").apply {
                font = base
                foreground = ClientTheme.muted
                // The grn.muted client property flags this label as muted text. Its colour is read
                // from ClientTheme only once, here.
                putClientProperty("grn.muted", true)
            })
        }
        add(OrbitMark(), BorderLayout.WEST)
        add(names, BorderLayout.CENTER)
        getAccessibleContext().accessibleName = "GRN Player"
    }

    private class OrbitMark : JComponent() {
        init {
            preferredSize = Dimension(48, 48)
            minimumSize = preferredSize
            isFocusable = false
        }

        override fun paintComponent(graphics: Graphics) {
            super.paintComponent(graphics)
            val g = graphics.create() as Graphics2D
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                // At 48×48 the scale is 48 / 128 = 0.375. On a non-square size, the translate
                // centres the leftover space along the longer side.
                val scale = minOf(width, height) / 128.0
                g.translate((width - 128 * scale) / 2, (height - 128 * scale) / 2)
                g.scale(scale, scale)
                g.color = ClientTheme.brand
                g.stroke = BasicStroke(10f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                val center = 85.0
                val radius = 42.0
                val start = 22.0
                val arrow = Math.sqrt(radius * radius - 36.0 * 36.0)
                val startAngle = Math.toDegrees(kotlin.math.atan2(arrow, 36.0))
                val ring = Path2D.Double().apply {
                    append(Arc2D.Double(start, 43.0 + arrow - radius, radius * 2, radius * 2,
                        startAngle, 180 - 2 * startAngle, Arc2D.OPEN), false)
                    append(Arc2D.Double(start, center - arrow - radius, radius * 2, radius * 2,
                        180 + startAngle, 180 - 2 * startAngle, Arc2D.OPEN), false)
                    lineTo(100.0, 74.0)
                    lineTo(79.0, 74.0)
                }
                g.draw(ring)
                // Fills a right-pointing triangle and then a 10-unit dot, both in the brand
                // colour.
                g.fill(Path2D.Double().apply { moveTo(50.0, 46.0); lineTo(74.0, 63.0); lineTo(50.0, 80.0); closePath() })
                g.fill(Ellipse2D.Double(19.0, 59.0, 10.0, 10.0))
            } finally {
                // Only the copy made by create is disposed, so the caller's Graphics keeps its
                // original transform and hints.
                g.dispose()
            }
        }
    }
}
