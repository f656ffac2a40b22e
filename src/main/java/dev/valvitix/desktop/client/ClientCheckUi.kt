package dev.valvitix.desktop.client

import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicCheckBoxUI

/**
 * Pinta el TEXTO de las casillas del cliente con [paintButtonText], igual que se
 * hace con los botones (ver [ClientButtonUi]).
 */
class ClientCheckUi : BasicCheckBoxUI() {
    /**
     * The cast requires this UI to be installed only on AbstractButton components, which check
     * boxes always are.
     */
    override fun paintText(g: Graphics, component: JComponent, textRect: Rectangle, text: String) {
        paintButtonText(g, component as AbstractButton, textRect, text)
    }
}
