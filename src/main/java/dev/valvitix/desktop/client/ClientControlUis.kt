/*
 * Paints button label text in theme colours, muted when the button is disabled.
 */
package dev.valvitix.desktop.client

import java.awt.Graphics
import java.awt.Rectangle

import javax.swing.AbstractButton
import javax.swing.plaf.basic.BasicGraphicsUtils

internal fun paintButtonText(g: Graphics, button: AbstractButton, bounds: Rectangle, value: String) {
    g.font = button.font
    g.color = if (button.isEnabled) ClientTheme.text else ClientTheme.muted
    // Adding the ascent turns the top of bounds into the baseline that the string is drawn on.
    BasicGraphicsUtils.drawStringUnderlineCharAt(
        g,
        value,
        button.displayedMnemonicIndex,
        bounds.x,
        bounds.y + button.getFontMetrics(button.font).ascent,
    )
}
