package dev.valvitix.desktop.client

/**
 * One current, resumable TV Recents result page.
 *
 * The page exposes sanitized [TvRecentRow] values together with its start and
 * optional next cursors.
 */
class TvRecentPage internal constructor(
    val rows: List<TvRecentRow>,
    val start: TvRecentCursor,
    val next: TvRecentCursor?,
    private val valid: () -> Boolean,
) {
    /**
     * Evaluated on every read, so a page already returned can later become stale.
     */
    val isCurrent: Boolean get() = valid()

    override fun toString(): String = "TvRecentPage([redacted])"
}
