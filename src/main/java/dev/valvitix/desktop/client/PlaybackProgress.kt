/*
 * Saved playback position for an item; resume starts from zero once it is completed, and toString
 * hides every value.
 */
package dev.valvitix.desktop.client

data class PlaybackProgress(
    val positionMillis: Long,
    val durationMillis: Long,
    val completed: Boolean,
    val updatedAtMillis: Long,
) {
    val resumePositionMillis: Long
        get() = if (completed) 0L else positionMillis

    override fun toString(): String = "PlaybackProgress(redacted)"
}
