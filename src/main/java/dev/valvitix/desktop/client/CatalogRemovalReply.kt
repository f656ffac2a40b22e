package dev.valvitix.desktop.client

/** A reply to removing one source. */
data class CatalogRemovalReply internal constructor(
    val removed: Boolean,
    val cleanupComplete: Boolean,
    val sourceEpoch: Long,
    val generation: Long
)
