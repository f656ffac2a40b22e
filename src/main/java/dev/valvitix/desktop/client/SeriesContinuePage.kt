/*
 * Holds one page of continue rows, with cursors for where the page started and where the next page
 * begins.
 */
package dev.valvitix.desktop.client

data class SeriesContinuePage(
    val rows: List<SeriesContinueRow>,
    val next: SeriesContinueCursor?,
    val start: SeriesContinueCursor,
    private val current: () -> Boolean,
) {
    /**
     * Calls the supplied check on every read.
     */
    val isCurrent: Boolean get() = current()

    override fun toString(): String = "SeriesContinuePage([redacted])"
}
