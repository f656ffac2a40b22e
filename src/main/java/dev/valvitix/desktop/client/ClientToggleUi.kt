package dev.valvitix.desktop.client

import java.awt.Graphics
import java.awt.Rectangle

import javax.swing.AbstractButton
import javax.swing.plaf.basic.BasicToggleButtonUI

/** Toggle button UI that uses the text painting shared by the buttons. */
class ClientToggleUi : BasicToggleButtonUI() {
    override fun paintText(
        g: Graphics,
        button: AbstractButton,
        textRect: Rectangle,
        text: String,
    ) {
        // Text goes through the shared button text painting instead of the basic toggle painting.
        paintButtonText(g, button, textRect, text)
    }
}
