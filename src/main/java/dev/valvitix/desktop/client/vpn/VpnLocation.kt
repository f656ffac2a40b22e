/*
 * Holds one selectable endpoint location, whose string form shows only its key.
 */
package dev.valvitix.desktop.client.vpn

/** A selectable endpoint location. */
data class VpnLocation(
    val key: String,
    val city: String,
    val country: String,
    val servers: Int,
) {
    override fun toString() = "VpnLocation($key)"
}
