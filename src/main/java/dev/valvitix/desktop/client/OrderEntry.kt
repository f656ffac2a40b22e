/*
 * Names one ordered, possibly hidden item; toString hides all fields.
 */
package dev.valvitix.desktop.client

data class OrderEntry(
    val key: String,
    val name: String,
    val group: String,
    val visible: Boolean,
) {
    override fun toString(): String = "OrderEntry([redacted])"
}
