/*
 * Paints a full-panel background in one of three screen styles, for child components to sit on.
 * Each repaint first fills a three-stop linear gradient whose colors and direction come from the
 * style. HOME then adds a faint brand glyph in the bottom-right corner. SECTIONS and CATALOG
 * instead add a radial glow near the top right, with outline rings around it.
 */
package dev.valvitix.desktop.client

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LayoutManager
import java.awt.LinearGradientPaint
import java.awt.RadialGradientPaint
import java.awt.geom.Ellipse2D
import java.awt.geom.Point2D

import javax.swing.JPanel

import kotlin.math.max
import kotlin.math.min

open class GrnBackdrop(
    private val style: Style,
    layout: LayoutManager = BorderLayout(),
) : JPanel(layout) {
    enum class Style { HOME, SECTIONS, CATALOG }

    /**
     * Opaque with the theme background, and paintComponent fills every pixel, so nothing behind
     * the panel needs painting.
     */
    init {
        isOpaque = true
        background = Grn.background
        putClientProperty(Grn.CUSTOM, true)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            Grn.paintQuality(g2)
            val w = width.toFloat()
            val h = height.toFloat()
            // A zero-width or zero-height panel returns before painting, because some of the
            // gradients below would get equal start and end points, which LinearGradientPaint
            // rejects. The finally block still disposes g2.
            if (w <= 0f || h <= 0f) return

            // HOME and SECTIONS use the plain theme background as the middle stop; CATALOG uses
            // three tones of its own.
            val colors = when (style) {
                Style.HOME ->
                    arrayOf(
                        ClientTheme.tone(0xDFECFA, 0x182638),
                        Grn.background,
                        ClientTheme.tone(0xF9FBFE, 0x0B1018),
                    )
                Style.SECTIONS ->
                    arrayOf(
                        ClientTheme.tone(0xE2EEFA, 0x1B2A3E),
                        Grn.background,
                        ClientTheme.tone(0xF9FBFE, 0x101A27),
                    )
                Style.CATALOG ->
                    arrayOf(
                        ClientTheme.tone(0xE9F2FC, 0x0B111A),
                        ClientTheme.tone(0xF3F7FC, 0x101A27),
                        ClientTheme.tone(0xF9FBFE, 0x0C121C),
                    )
            }

            // HOME runs diagonally from the top-right to the bottom-left corner, SECTIONS from top
            // to bottom, and CATALOG from left to right.
            val paint = LinearGradientPaint(
                when (style) {
                    Style.HOME -> Point2D.Float(w, 0f)
                    Style.SECTIONS -> Point2D.Float(0f, 0f)
                    Style.CATALOG -> Point2D.Float(0f, 0f)
                },
                when (style) {
                    Style.HOME -> Point2D.Float(0f, h)
                    Style.SECTIONS -> Point2D.Float(0f, h)
                    Style.CATALOG -> Point2D.Float(w, 0f)
                },
                floatArrayOf(0f, 0.5f, 1f),
                colors,
            )
            g2.paint = paint
            g2.fillRect(0, 0, width, height)

            if (style != Style.HOME) {
                // The glow center sits at 82% of the width and at 14% (SECTIONS) or 4% (CATALOG)
                // of the height. On a 1000x800 panel, SECTIONS gets center (820, 112) and radius
                // max(650, 560) = 650.
                val centerX = w * 0.82f
                val centerY = h * if (style == Style.SECTIONS) 0.14f else 0.04f
                // The last stop has zero alpha, so the glow fades out at its radius. Past the
                // radius the gradient pads with that transparent color, leaving the base fill
                // visible.
                val accent = RadialGradientPaint(
                    centerX,
                    centerY,
                    max(w * 0.65f, h * 0.70f),
                    floatArrayOf(0f, 0.55f, 1f),
                    arrayOf(
                        ClientTheme.tone(0x386FA9DAL, 0x70416F9FL),
                        ClientTheme.tone(0x1277AED7L, 0x182A4D73L),
                        Color(0x2A, 0x4D, 0x73, 0),
                    ),
                )
                g2.paint = accent
                g2.fillRect(0, 0, width, height)

                g2.color = ClientTheme.tone(0x224C7AA5L, 0x304C7AA5L)
                g2.stroke = BasicStroke(1f)
                // Two concentric ellipse outlines are drawn around the glow center, the outer one
                // scaled by 1.18. On a 1000x800 panel their x radii are 480 and 566.4.
                listOf(1f, 1.18f).forEach { scale ->
                    val rx = w * 0.48f * scale
                    val ry = h * 0.43f * scale
                    val oval = Ellipse2D.Float(centerX - rx, centerY - ry, rx * 2f, ry * 2f)
                    g2.draw(oval)
                }
                if (style == Style.CATALOG) {
                    // This ellipse starts left of the panel and reaches down to 1.48 times the
                    // height, so only its upper arc shows near the bottom-left.
                    val curve = Ellipse2D.Float(-w * 0.24f, h * 0.80f, w * 0.98f, h * 0.68f)
                    g2.draw(curve)
                }
            } else {
                // The watermark side is capped at 360 and at 55% of the width and 65% of the
                // height. On 1000x800 the side is 360 with a 28.8 margin, so the glyph is placed
                // at (611.2, 411.2).
                val size = min(360f, min(w * 0.55f, h * 0.65f))
                val margin = size * 0.08f
                // A separate copy takes the translation, so g2's transform stays unchanged; the
                // glyph color's alpha of 24 keeps it faint.
                val watermark = g2.create() as Graphics2D
                try {
                    watermark.translate((w - size - margin).toDouble(), (h - size - margin).toDouble())
                    GrnGlyphs.paint(watermark, GrnGlyph.BRAND, size, Color(0x91, 0xA6, 0xBF, 24))
                } finally {
                    watermark.dispose()
                }
            }
        } finally {
            g2.dispose()
        }
    }
}
