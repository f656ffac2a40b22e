/*
 * Holds playback progress values, and its toString prints none of them.
 */
package dev.valvitix.core.backup

class OpaqueProgress(
    val position: Long,
    val duration: Long,
    val completed: Boolean,
    val updated: Long,
) {
    override fun toString(): String = "OpaqueProgress([redacted])"
}
