/*
 * Null-layout panel that stretches the navigation cards over its whole area and reports their
 * preferred size as its own.
 */
package dev.valvitix.desktop.client

import java.awt.Dimension

import javax.swing.JPanel

internal class ClientWindowStage(private val window: ClientWindow) : JPanel(null) {
    /**
     * Returning false tells Swing that children may overlap, so painting does not assume they are
     * stacked without overlap.
     */
    override fun isOptimizedDrawingEnabled(): Boolean = false
    override fun doLayout() {
        window.navigationCards.setBounds(0, 0, width, height)
    }
    override fun getPreferredSize(): Dimension = window.navigationCards.preferredSize
}
