package dev.valvitix.desktop.client

import java.awt.Component
import java.awt.Graphics

import javax.swing.Icon
import javax.swing.JToggleButton

/**
 * The glyph is a supplier, so each repaint draws the current one, always 24 by 24 pixels.
 */
internal class ToggleGlyphIcon(
    private val glyph: () -> GrnGlyph,
    private val button: JToggleButton,
) : Icon {
    override fun getIconWidth(): Int = 24

    override fun getIconHeight(): Int = 24

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        // The colour follows the button state each time the glyph asks for it.
        GrnIcon(glyph(), 24) { if (button.isSelected || button.isFocusOwner) Grn.accent else Grn.text }
            .paintIcon(c, g, x, y)
    }
}
