/*
 * Holds one guide entry; toString prints fixed text instead of its fields.
 */
package dev.valvitix.core.epg

data class Programme(
    val channel: String,
    val start: Long,
    val end: Long,
    val title: String,
    val description: String = "",
) {
    override fun toString(): String = "Programme([redacted])"
}
