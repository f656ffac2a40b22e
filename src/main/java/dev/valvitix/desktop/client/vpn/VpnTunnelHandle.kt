/*
 * Starts a tunnel from config text with optional credentials, and stops it.
 */
package dev.valvitix.desktop.client.vpn

interface VpnTunnelHandle {
    fun start(config: String, username: String?, password: String?)
    fun stop(): Boolean
}
