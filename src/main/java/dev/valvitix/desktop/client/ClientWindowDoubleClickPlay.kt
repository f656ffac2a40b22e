/*
 * Plays the selected item on a double click; other click counts are ignored because clickCount
 * must equal exactly 2.
 */
package dev.valvitix.desktop.client

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

internal class ClientWindowDoubleClickPlay(private val window: ClientWindow) : MouseAdapter() {
    override fun mouseClicked(event: MouseEvent) {
        if (event.clickCount == 2) window.playSelected()
    }
}
