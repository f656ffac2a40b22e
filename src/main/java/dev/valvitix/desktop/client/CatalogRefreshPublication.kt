package dev.valvitix.desktop.client

/** A refresh publication. */
data class CatalogRefreshPublication internal constructor(
    val generation: Long,
    val sourceEpoch: Long,
    val revision: Long,
    val authorizationEpoch: Long,
    val episodes: Boolean,
    val total: Long
)
