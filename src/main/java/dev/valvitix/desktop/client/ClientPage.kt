package dev.valvitix.desktop.client

/** Single versioned [page] of a catalog listing plus its [total]. */
internal data class ClientPage(
    val generation: Long,
    val total: Long,
    val page: CatalogPage,
    val revision: Long,
    val episodes: Boolean = false,
    val sourceEpoch: Long = 0L,
    val authorizationEpoch: Long = 0L,
    /** Series whose episodes are on screen. */
    val episodeParentTitle: String = "",
) {
    // Omits the page contents and the remaining fields.
    override fun toString(): String =
        "ClientPage(generation=$generation, total=$total, episodes=$episodes, [redacted])"
}
