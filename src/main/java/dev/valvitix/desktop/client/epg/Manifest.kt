/*
 * Groups a generation, scope, address, key and count, and toString exposes none of them.
 */
package dev.valvitix.desktop.client.epg

internal data class Manifest(val generation: String, val scope: String, val address: String, val key: ByteArray, val count: Long) {
    override fun toString(): String = "Manifest([redacted])"
}
