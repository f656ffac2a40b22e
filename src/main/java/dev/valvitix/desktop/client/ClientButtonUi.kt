package dev.valvitix.desktop.client

import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.AbstractButton
import javax.swing.plaf.basic.BasicButtonUI

/**
 * Pinta el TEXTO de los pulsadores del cliente con [paintButtonText] en lugar de
 * dejarlo al pintado del LaF.
 */
class ClientButtonUi : BasicButtonUI() {
    /**
     * Only the text step changes. Background, icon and focus painting stay with BasicButtonUI.
     */
    override fun paintText(g: Graphics, button: AbstractButton, textRect: Rectangle, text: String) {
        paintButtonText(g, button, textRect, text)
    }
}
