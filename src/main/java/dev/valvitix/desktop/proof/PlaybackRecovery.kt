package dev.valvitix.desktop.proof

/** Pure reconnect policy driven by VLC state, position and clock observations. */
class PlaybackRecovery(private val vod: Boolean) {
    var attempts = 0
        private set

    var exhausted = false
        private set

    var lastPosition = 0L
        private set

    private var played = false
    private var lastDuration = 0L
    private var lastAdvance: Long? = null
    private var bufferingSince: Long? = null
    private var stableSince: Long? = null
    private var due: Long? = null
    private var opening: Long? = null
    private var deferred = false

    val pending: Boolean get() = due != null || opening != null

    /**
     * Turns an in-flight reopen back into a due retry, so it fires on resume without counting
     * another attempt.
     */
    fun deferPausedAttempt(now: Long) {
        if (opening == null) return
        opening = null
        due = now
        deferred = true
    }

    fun observe(
        state: Int,
        position: Long,
        resumePending: Boolean,
        paused: Boolean,
        now: Long,
        duration: Long = 0,
    ): Boolean {
        // libVLC states: 1 Opening, 2 Buffering, 3 Playing, 4 Paused, 6 Ended, 7 Error.
        val active = state in 3..4 && !resumePending
        val stalled = if (!active) {
            false
        } else {
            if (position > 0) played = true
            // Progress is tracked only after a non-zero position, so media stuck at zero never
            // counts as stalled.
            if (played && position >= 0 && (position != lastPosition || lastAdvance == null)) {
                lastPosition = position
                lastAdvance = now
            }
            if (duration > 0) lastDuration = maxOf(lastDuration, duration)
            // Pausing refreshes the clock so a long pause is not later read as a stall.
            if (paused || state == 4) lastAdvance = now
            played && state == 3 && !paused &&
                lastAdvance?.let { now - it >= 15_000_000_000L } == true
        }

        if (active) {
            bufferingSince = null
            if (!stalled) {
                // Healthy playback clears any pending or exhausted recovery.
                due = null
                opening = null
                deferred = false
                exhausted = false
                renewAfterStablePlayback(played && state == 3 && !paused, now)
                return false
            }
        }

        if (!active || stalled) stableSince = null

        val buffering = played && state in 1 until 3 && !paused
        if (buffering && bufferingSince == null) bufferingSince = now
        if (!buffering) bufferingSince = null
        val bufferingTimedOut = bufferingSince?.let { now - it >= 15_000_000_000L } == true
        // A reopen that does not reach an active state within 15 s counts as a new failure.
        val timedOut = opening?.let { now - it >= 15_000_000_000L } == true
        // Treat an Ended state well before the last known duration as an ungraceful disconnect.
        val prematureEnd = vod && state == 6 && lastDuration > 0 &&
            maxOf(lastPosition, position) < (lastDuration - 2_000L).coerceAtLeast(0)
        // Live media treats any Ended as a drop; VOD does only when paused or ended early.
        val failure = state == 7 ||
            (!vod || paused || prematureEnd) && state == 6 ||
            timedOut || stalled || bufferingTimedOut
        if (!failure && due == null) return false

        // Only recover media that had proven forward playback.
        if (!played) return false

        if (paused) {
            // Keep the retry queued until playback is resumed.
            if (due == null) {
                due = now
                opening = null
            }
            return false
        }

        // After three retries recovery stops until healthy playback clears exhausted; a deferred
        // retry still fires.
        if (attempts >= MAX_ATTEMPTS && !deferred) {
            exhausted = true
            due = null
            opening = null
            return false
        }
        if (due == null) {
            // Exponential backoff: 1, 2 and 4 seconds.
            due = now + (1L shl attempts) * 1_000_000_000L
            opening = null
        }
        val retryAt = checkNotNull(due)
        if (now < retryAt) return false
        // A deferred paused recovery is not a new failure; preserve its original backoff window.
        if (!deferred) attempts += 1
        deferred = false
        due = null
        opening = now
        return true
    }

    /** Resets the attempt counter after a period of uninterrupted playback. */
    private fun renewAfterStablePlayback(playing: Boolean, now: Long) {
        if (!playing) {
            stableSince = null
            return
        }
        val started = stableSince ?: now.also { stableSince = it }
        // 30 s of continuous playing restores the full retry budget.
        if (now - started >= STABLE_RENEWAL_NANOS) attempts = 0
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
        const val STABLE_RENEWAL_NANOS = 30_000_000_000L
    }
}
