/*
 * Watches for live decoder stalls by remembering the last position, frame count and time at which
 * either changed. stalledFor measures time since that change, and shouldReconnect compares it with
 * stallAfterMs.
 */
package dev.valvitix.core.sources

/** Watchdog for persistent live decoder stalls. */
class LivePlaybackProgress(private val stallAfterMs: Long = 12_000L) {
    private var lastProgressAt: Long? = null
    private var positionMs = 0L
    private var renderedFrames = 0

    /**
     * With no timestamp, the next stalledFor call restarts the measurement and returns 0.
     */
    fun reset() {
        lastProgressAt = null
    }

    fun stalledFor(nowMs: Long, positionMs: Long, renderedFrames: Int): Long {
        val previous = lastProgressAt
        return if (previous != null && positionMs == this.positionMs && renderedFrames == this.renderedFrames) {
            (nowMs - previous).coerceAtLeast(0L)
        } else {
            this.positionMs = positionMs
            this.renderedFrames = renderedFrames
            lastProgressAt = nowMs
            0L
        }
    }

    fun shouldReconnect(stalledMs: Long): Boolean = stalledMs >= stallAfterMs
}
