/*
 * Opens web management when the badge is clicked, ignoring clicks while the badge is hidden or the
 * window is closing.
 */
package dev.valvitix.desktop.client

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JLabel

internal class ClientWindowBadgeClickListener(
    private val badge: JLabel,
    private val window: ClientWindow,
) : MouseAdapter() {
    override fun mouseClicked(event: MouseEvent) {
        if (!badge.isVisible || window.closing) return
        window.showWebManagement()
    }
}
