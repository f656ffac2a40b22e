package dev.valvitix.core.sources

import kotlin.math.max

/**
 * Owns the automatic-retry credit across one source scope. Spent attempts are
 * earned back only after [stableMs] of uninterrupted playback. Every policy
 * query renews from the clock; a backwards clock jump degrades to no renewal.
 */
class PlaybackRetryBudget(
    private val clock: () -> Long,
    private val maxAttempts: Int = 3,
    private val stableMs: Long = 30_000L,
) {
    private var attempts = 0
    private var stableSince: Long? = null
    private var last = clock()

    init {
        require(maxAttempts > 0 && stableMs > 0L)
    }

    private fun now(): Long {
        // Taking the max keeps time monotonic, so now - stableSince is never negative after a
        // backwards clock jump.
        last = max(last, clock())
        return last
    }

    private fun renew(now: Long) {
        val since = stableSince
        if (since != null && now - since >= stableMs) attempts = 0
    }

    fun observePlaying(playing: Boolean) {
        val now = now()
        // Renewal runs before a pause clears the mark, so a stretch that already reached stableMs
        // still earns the credit back.
        renew(now)
        if (!playing) stableSince = null else if (stableSince == null) stableSince = now
    }

    /** The next 1-based attempt number, or null once the budget is spent. */
    fun nextAttempt(): Int? {
        renew(now())
        // Each retry restarts the stable window.
        stableSince = null
        if (attempts >= maxAttempts) return null
        return ++attempts
    }

    /** Clears the spent attempts and the stable-playback mark. */
    fun reset() {
        attempts = 0
        stableSince = null
        now()
    }
}
