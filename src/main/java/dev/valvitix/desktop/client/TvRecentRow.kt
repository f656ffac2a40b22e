package dev.valvitix.desktop.client

/**
 * One sanitized current TV Recent.
 *
 * [identity] is the catalog entry identity the row was generated from.
 */
class TvRecentRow internal constructor(
    val catalogRow: CatalogRow,
    val playedAt: Long,
    internal val identity: String,
    private val valid: () -> Boolean,
) {
    /**
     * Evaluated on every read, so a row a caller holds can later become stale.
     */
    val isCurrent: Boolean get() = valid()

    override fun toString(): String = "TvRecentRow([redacted])"
}
