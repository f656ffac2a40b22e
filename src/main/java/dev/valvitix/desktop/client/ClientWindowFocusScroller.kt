/*
 * When a button gains focus, scrolls the transport strip so that button is shown.
 */
package dev.valvitix.desktop.client

import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent

import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingUtilities

internal class ClientWindowFocusScroller(
    private val transportStrip: JPanel,
    private val button: JButton,
) : FocusAdapter() {
    override fun focusGained(event: FocusEvent) {
        // Button bounds are in its parent's coordinates, so they are converted into the strip's
        // before scrolling.
        val visible = SwingUtilities.convertRectangle(button.parent, button.bounds, transportStrip)
        transportStrip.scrollRectToVisible(visible)
    }
}
