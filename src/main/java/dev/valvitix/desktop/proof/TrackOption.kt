/*
 * A track choice whose toString returns only its label, for display.
 */
package dev.valvitix.desktop.proof

internal data class TrackOption(val id: Int, val label: String, val language: String? = null) {
    override fun toString(): String = label
}
