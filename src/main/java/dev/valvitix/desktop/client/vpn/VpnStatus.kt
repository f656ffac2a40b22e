/*
 * Immutable snapshot of tunnel state, message, optional location and byte counters.
 */
package dev.valvitix.desktop.client.vpn

data class VpnStatus(
    val state: VpnState,
    val message: String,
    val location: VpnLocation? = null,
    val bytesIn: Long = 0,
    val bytesOut: Long = 0,
)
