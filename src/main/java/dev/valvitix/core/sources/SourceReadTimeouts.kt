package dev.valvitix.core.sources

/** Bounded network waits for source reads. */
data class SourceReadTimeouts(
    val connectMillis: Int = 15_000,
    val readMillis: Int = 15_000,
) {
    /**
     * Zero and negative values fail at construction, so every wait stays bounded.
     */
    init { require(connectMillis > 0 && readMillis > 0) { "Invalid source timeouts" } }
}
