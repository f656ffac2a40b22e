/*
 * Swing button look for the ButtonStyle variants: ICON is a fixed 48x48 circle, and every other
 * style is a rounded rectangle with its own minimum height. paint draws a fill and an outline
 * stroke chosen from the button's enabled, focus, pressed, selected and rollover state. It then
 * lets BasicButtonUI lay out and draw the icon and text over them, and paintText picks the text
 * color from the same state. The focus and pressed hooks are left empty because paint already
 * shows those states.
 */
package dev.valvitix.desktop.client

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D

import javax.swing.AbstractButton
import javax.swing.plaf.basic.BasicButtonUI
import javax.swing.plaf.basic.BasicGraphicsUtils

import kotlin.math.max

class GrnButtonUi(
    private val style: ButtonStyle,
) : BasicButtonUI() {
    /**
     * Every style but ICON, the fixed 48x48 square, is at least 64x48, whatever its text or icon
     * needs.
     */
    override fun getMinimumSize(c: javax.swing.JComponent): Dimension {
        if (style == ButtonStyle.ICON) return Dimension(48, 48)
        val base = super.getMinimumSize(c)
        return Dimension(max(base.width, 64), max(base.height, 48))
    }

    /**
     * The preferred height floor is 56 for PRIMARY, 112 for SECTION and 48 for other styles, and
     * the width never drops below 64. Text needing 30x20 is therefore preferred at 64x48, or at
     * 64x56 for PRIMARY.
     */
    override fun getPreferredSize(c: javax.swing.JComponent): Dimension {
        if (style == ButtonStyle.ICON) return Dimension(48, 48)

        val base = super.getPreferredSize(c)
        val minimumHeight =
            when (style) {
                ButtonStyle.PRIMARY -> 56
                ButtonStyle.SECTION -> 112
                else -> 48
            }
        return Dimension(max(base.width, 64), max(base.height, minimumHeight))
    }

    override fun paint(g: Graphics, c: javax.swing.JComponent) {
        val button = c as AbstractButton
        val model = button.model
        val focused = button.isFocusOwner
        val hovered = model.isRollover && button.isEnabled
        // A button counts as pressed only while armed and pressed together, that is, while the
        // mouse is held down over it.
        val pressed = model.isArmed && model.isPressed
        // Only toggle buttons count as selected; a plain button's model selection is ignored.
        val selected = button is javax.swing.JToggleButton && button.isSelected
        val g2 = g.create() as Graphics2D
        try {
            Grn.paintQuality(g2)
            val circular = style == ButtonStyle.ICON
            // Builds the shape inset by the given amount on every side: an ellipse filling the
            // square for ICON, otherwise a rectangle with 32-pixel corner arcs.
            fun shape(inset: Float): java.awt.Shape =
                if (circular) {
                    Ellipse2D.Float(inset, inset, c.width - inset * 2, c.height - inset * 2)
                } else {
                    RoundRectangle2D.Float(inset, inset, c.width - inset * 2, c.height - inset * 2, 32f, 32f)
                }

            val outline = shape(1.5f)
            // Branch order sets the priority: disabled first, then PRIMARY's own rules, then focus
            // or press, selection and rollover. A QUIET button that is at rest or disabled gets no
            // fill, so its parent shows through.
            val fill =
                when {
                    !button.isEnabled -> if (style == ButtonStyle.QUIET) null else Grn.surface
                    style == ButtonStyle.PRIMARY && (focused || pressed) -> Grn.accent
                    style == ButtonStyle.PRIMARY -> if (hovered) Grn.focusedSurface else Grn.openSurface
                    focused || pressed -> Grn.focusedSurface
                    selected -> Grn.selectedSurface
                    hovered -> Grn.focusedSurface
                    style == ButtonStyle.QUIET -> null
                    else -> if (circular) Grn.background else Grn.surface
                }
            fill?.let { color ->
                g2.color = color
                g2.fill(outline)
            }

            // The stroke is a color and width pair, or null for no outline. PRIMARY has an outline
            // only when focused or pressed, and the 3-pixel widths mark focus or press.
            val stroke =
                when {
                    !button.isEnabled ->
                        if (style == ButtonStyle.QUIET || style == ButtonStyle.PRIMARY) {
                            null
                        } else {
                            Grn.outline to 1f
                        }
                    style == ButtonStyle.PRIMARY && (focused || pressed) -> Grn.text to 3f
                    style == ButtonStyle.PRIMARY -> null
                    focused || pressed -> Grn.accent to 3f
                    selected -> Grn.accent to 1f
                    hovered -> Grn.outline to 1f
                    style == ButtonStyle.QUIET -> null
                    else -> Grn.outline to 1f
                }
            stroke?.let { (color, width) ->
                g2.color = color
                g2.stroke = BasicStroke(width)
                // Insetting by half the width plus 0.5 keeps the stroke inside the bounds: a
                // 3-pixel stroke at inset 2 spans 0.5 to 3.5 pixels from the edge.
                g2.draw(shape(width / 2f + 0.5f))
            }
        } finally {
            g2.dispose()
        }
        // Runs after g2 is disposed and draws through the original Graphics, so the icon and text
        // land on top of the fill.
        super.paint(g, c)
    }

    override fun paintText(g: Graphics, c: javax.swing.JComponent, textRect: Rectangle, text: String) {
        val button = c as AbstractButton
        val focused = button.isFocusOwner
        val pressed = button.model.isArmed && button.model.isPressed
        // The text color follows the fill. A focused or pressed PRIMARY button sits on the accent
        // fill, so its text uses the background color. A resting QUIET button is muted, and a
        // disabled QUIET one is muted at alpha 150.
        g.color =
            when {
                !button.isEnabled ->
                    if (style == ButtonStyle.QUIET) {
                        Color(Grn.muted.red, Grn.muted.green, Grn.muted.blue, 150)
                    } else {
                        Grn.muted
                    }
                style == ButtonStyle.PRIMARY && (focused || pressed) -> Grn.background
                style == ButtonStyle.QUIET && !focused && !pressed && !button.model.isRollover -> Grn.muted
                else -> Grn.text
            }
        (g as Graphics2D).setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
        )
        g.font = c.font
        val metrics = c.getFontMetrics(c.font)
        // The baseline is the top of textRect plus the font ascent, and the mnemonic character, if
        // any, is underlined.
        BasicGraphicsUtils.drawStringUnderlineCharAt(
            c,
            g,
            text,
            button.displayedMnemonicIndex,
            textRect.x.toFloat(),
            (textRect.y + metrics.ascent).toFloat(),
        )
    }

    /**
     * Left empty so the base class draws no focus rectangle; focus shows as the 3-pixel stroke
     * drawn in paint.
     */
    override fun paintFocus(g: Graphics, b: AbstractButton, viewRect: Rectangle, textRect: Rectangle, iconRect: Rectangle) {
    }

    /**
     * Left empty so the base class adds no pressed fill; paint already colors pressed buttons.
     */
    override fun paintButtonPressed(g: Graphics, b: AbstractButton) {
    }
}
