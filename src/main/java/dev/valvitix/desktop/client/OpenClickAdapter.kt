/*
 * Runs the callback on a single left click that Grn.onItem judges to be on a list item.
 */
package dev.valvitix.desktop.client

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JList
import javax.swing.SwingUtilities

internal class OpenClickAdapter(private val list: JList<*>, private val run: () -> Unit) : MouseAdapter() {
    override fun mouseClicked(event: MouseEvent) {
        // Requiring a count of 1 means the second click of a double click, with count 2, does not
        // run it again.
        if (SwingUtilities.isLeftMouseButton(event) && event.clickCount == 1 && Grn.onItem(list, event)) {
            run()
        }
    }
}
