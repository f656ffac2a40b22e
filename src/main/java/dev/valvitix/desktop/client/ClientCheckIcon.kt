package dev.valvitix.desktop.client

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.AbstractButton
import javax.swing.Icon

/**
 * El recuadro de una casilla en NUESTROS colores, leyendo los colores vigentes de
 * [ClientTheme] en cada repintado.
 */
class ClientCheckIcon : Icon {
    /**
     * 16 px leaves room for the 13 px box drawn at offset 1 plus its outline.
     */
    override fun getIconWidth(): Int = 16

    override fun getIconHeight(): Int = 16

    /** Recuadro de 13 px: relleno con accent si está marcada, o surface si no. */
    override fun paintIcon(component: Component, graphics: Graphics, x: Int, y: Int) {
        // Valid only for AbstractButton; any other component throws ClassCastException.
        val selected = (component as AbstractButton).isSelected
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = if (selected) ClientTheme.accent else ClientTheme.surface
            g.fillRoundRect(x + 1, y + 1, 13, 13, 4, 4)
            // el borde usa «muted» si está activa y «outline» si está desactivada
            g.color = if (component.isEnabled) ClientTheme.muted else ClientTheme.outline
            g.drawRoundRect(x + 1, y + 1, 13, 13, 4, 4)
            if (selected) {
                // The tick is drawn in the background colour so it stands out against the accent
                // fill.
                g.color = ClientTheme.background
                g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.drawLine(x + 4, y + 8, x + 7, y + 11)
                g.drawLine(x + 7, y + 11, x + 12, y + 5)
            }
        } finally {
            g.dispose()
        }
    }
}
