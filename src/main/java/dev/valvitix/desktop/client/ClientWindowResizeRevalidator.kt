/*
 * On each resize of the listened component, revalidates the action rows and the top panel so their
 * layout is recomputed for the new size.
 */
package dev.valvitix.desktop.client

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JPanel

internal class ClientWindowResizeRevalidator(
    private val actionRows: JPanel,
    private val top: JPanel,
) : ComponentAdapter() {
    override fun componentResized(event: ComponentEvent) {
        actionRows.revalidate()
        top.revalidate()
    }
}
