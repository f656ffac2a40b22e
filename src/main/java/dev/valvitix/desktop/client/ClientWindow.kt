package dev.valvitix.desktop.client

import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JPanel

/** Skeleton. */
internal class ClientWindow : JFrame() {
    val navigationCards: JComponent = JPanel()
    var currentScreen: String = "home"
    var closing: Boolean = false
    val fullscreen: ClientFullscreen = TODO()
    var lastInvitationCheck: Long = 0L
    fun toggleFullscreen(): Unit = TODO()
    fun navigateBack(): Unit = TODO()
    fun requestClose(): Unit = TODO()
    fun playSelected(): Unit = TODO()
    fun showWebManagement(): Unit = TODO()
    fun placeVersionBadge(): Unit = TODO()
    fun offerVpnInvitation(): Unit = TODO()
    fun formatTime(value: Long): String = TODO()
}
