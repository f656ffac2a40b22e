/*
 * When the window gains focus, calls offerVpnInvitation only if the window is not closing, the
 * grn.cloud.disabled system property is not "true", and more than 60 000 ms have passed since
 * lastInvitationCheck.
 */
package dev.valvitix.desktop.client

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

internal class ClientWindowFocusInvitationCheck(private val window: ClientWindow) : WindowAdapter() {
    override fun windowGainedFocus(event: WindowEvent) {
        val due =
            !window.closing &&
                System.getProperty("grn.cloud.disabled") != "true" &&
                System.currentTimeMillis() - window.lastInvitationCheck > 60_000L
        if (due) window.offerVpnInvitation()
    }
}
