/*
 * One page of continue rows with start and next cursors; isCurrent asks the supplied check.
 */
package dev.valvitix.desktop.client

data class MovieContinuePage(
    val rows: List<MovieContinueRow>,
    val next: MovieContinueCursor?,
    val start: MovieContinueCursor,
    private val current: () -> Boolean,
) {
    fun isCurrent(): Boolean = current()
    override fun toString(): String = "MovieContinuePage([redacted])"
}
