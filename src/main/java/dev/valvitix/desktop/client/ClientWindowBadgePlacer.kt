/*
 * Places the version badge again each time the listened component is resized, by delegating to the
 * window.
 */
package dev.valvitix.desktop.client

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

internal class ClientWindowBadgePlacer(private val window: ClientWindow) : ComponentAdapter() {
    override fun componentResized(event: ComponentEvent) {
        window.placeVersionBadge()
    }
}
