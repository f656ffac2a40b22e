package dev.valvitix.core.sources

/**
 * Playback buffer policy for a network stream. [minMs]/[maxMs] bound how much
 * media is kept loaded ahead of the playhead, [startMs]/[resumeMs] gate start
 * and rebuffer recovery, and [targetBytes] caps the playback cache.
 *
 * Invariants: retention never falls below the start or resume threshold, the
 * maximum is not below the minimum, and all thresholds and the cache target are
 * positive.
 */
data class PlaybackBufferProfile(
    val minMs: Int,
    val maxMs: Int,
    val startMs: Int,
    val resumeMs: Int,
    val targetBytes: Int,
) {
    init {
        // A preset that breaks any of these bounds throws IllegalArgumentException on
        // construction, so a bad value in choose fails at its first call.
        require(minMs >= startMs && minMs >= resumeMs && maxMs >= minMs && startMs > 0 && resumeMs > 0 && targetBytes > 0)
    }

    companion object {
        /**
         * lowRam is tested first, so a low-RAM preview gets the 16 MB cache. For example, 16 *
         * 1024 * 1024 is 16,777,216 bytes.
         */
        fun choose(lowRam: Boolean, preview: Boolean): PlaybackBufferProfile = when {
            // low-RAM devices keep the shorter retention and a 16 MB cache
            lowRam -> PlaybackBufferProfile(
                minMs = 15_000,
                maxMs = 45_000,
                startMs = 1_500,
                resumeMs = 3_000,
                targetBytes = 16 * 1024 * 1024,
            )
            // previews keep the shorter retention with a 32 MB cache
            preview -> PlaybackBufferProfile(
                minMs = 15_000,
                maxMs = 45_000,
                startMs = 1_500,
                resumeMs = 3_000,
                targetBytes = 32 * 1024 * 1024,
            )
            else -> PlaybackBufferProfile(
                minMs = 20_000,
                maxMs = 60_000,
                startMs = 1_500,
                resumeMs = 3_000,
                targetBytes = 64 * 1024 * 1024,
            )
        }
    }
}
