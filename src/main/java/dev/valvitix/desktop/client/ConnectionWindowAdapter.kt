/*
 * Stops the given Swing timer once the attached window is closed, so it stops firing.
 */
package dev.valvitix.desktop.client

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.Timer

internal class ConnectionWindowAdapter(private val timer: Timer) : WindowAdapter() {
    override fun windowClosed(e: WindowEvent) {
        timer.stop()
    }
}
