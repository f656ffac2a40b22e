package dev.valvitix.core.sources

import kotlin.math.max

/**
 * Counts only real playback waits: the startup wait up to the first frame is
 * recorded separately and is not counted as a rebuffer.
 */
class PlaybackWaitMetrics(
    private val clock: () -> Long,
    initiallyRequested: Boolean,
) {
    data class Snapshot(
        val firstFrameWaitMs: Long?,
        val waitCount: Int,
        val waitMs: Long,
        val reconnectAttempts: Int = 0,
        val seekCount: Int = 0,
        val seekMs: Long = 0,
        val recoveryCount: Int = 0,
        val recoveryMs: Long = 0,
        val continued: Boolean = false,
    )

    // Every call derives the elapsed interval from the clock, which is never
    // allowed to step back.
    private var last = clock()
    private var requested = initiallyRequested
    private var waiting = true
    private var firstFrame: Long? = null
    private var startupMs = 0L
    private var waitMs = 0L
    private var count = 0
    private var seekMs = 0L
    private var seekCount = 0
    private var recoveryMs = 0L
    private var recoveryCount = 0
    private var countedEpisode = false
    private var initialEpisode = false
    private var episode = Episode.NONE
    private var episodeRecovered = false
    private var episodeMs = 0L
    private var seekedAt: Long? = null
    private var reconnectedAt: Long? = null
    private var finished = false
    private var reconnectAttempts = 0
    private var continued = false

    private enum class Episode { NONE, WAIT, SEEK }

    private fun advance() {
        val now = max(last, clock())
        val delta = now - last
        // Before the first frame, all requested time is startup, waiting or not. Time while not
        // requested, or after finish, is dropped.
        if (!finished && requested) when {
            firstFrame == null -> startupMs += delta
            waiting && !initialEpisode -> {
                if (episode == Episode.SEEK) seekMs += delta else waitMs += delta
                // Time spent in a recovered wait is also booked as recovery time.
                if (episodeRecovered) recoveryMs += delta
                episodeMs += delta
            }
        }
        last = now
    }

    fun update(waiting: Boolean, requested: Boolean) {
        // Elapsed time is booked to the state before this call, so advance must run before the new
        // flags are stored.
        advance()
        if (finished) return
        this.waiting = waiting
        this.requested = requested
        if (!waiting) {
            countedEpisode = false
            initialEpisode = false
            episode = Episode.NONE
            episodeRecovered = false
            episodeMs = 0
        }
        // A wait is counted once per episode, and only after the initial
        // episode has ended.
        if (firstFrame != null && waiting && requested && !initialEpisode && !countedEpisode) {
            countedEpisode = true
            // A wait shortly after a seek is classified as a seek; an ordinary
            // wait shortly after a reconnect counts as recovered.
            val seek = seekedAt?.let { (last - it) in 0..SEEK_WINDOW_MS } == true
            // The seek mark is consumed by the first counted wait, even when that wait falls
            // outside the window.
            seekedAt = null
            if (seek) {
                seekCount++
                episode = Episode.SEEK
            } else {
                count++
                episode = Episode.WAIT
                // reconnectedAt is never cleared, so every ordinary wait within 5_000 ms of one
                // reconnect counts as recovered.
                if (reconnectedAt?.let { (last - it) in 0..RECOVERY_WINDOW_MS } == true) {
                    episodeRecovered = true
                    recoveryCount++
                }
            }
        }
    }

    fun firstFrame() {
        advance()
        if (finished || firstFrame != null) return
        firstFrame = startupMs
        // A wait still open at the first frame stays initial. It is neither counted nor timed
        // until it ends.
        initialEpisode = waiting
    }

    /**
     * Playback continued from a preview that already rendered: the first-frame
     * wait is zero and the source is treated as no longer waiting.
     */
    fun continuedFromPreview() {
        advance()
        if (finished || firstFrame != null) return
        firstFrame = 0
        continued = true
        initialEpisode = false
        waiting = false
    }

    fun seeked() {
        advance()
        if (finished || firstFrame == null) return
        seekedAt = last
    }

    fun finish() {
        advance()
        finished = true
    }

    fun reconnected() {
        if (finished) return
        advance()
        reconnectAttempts++
        reconnectedAt = last
        // A reconnect during an ordinary wait marks it recovered and credits the
        // time already waited in it.
        if (waiting && episode == Episode.WAIT && !episodeRecovered) {
            episodeRecovered = true
            recoveryCount++
            recoveryMs += episodeMs
        }
    }

    fun snapshot(): Snapshot {
        advance()
        // The arguments are positional and must follow the Snapshot constructor order.
        return Snapshot(
            firstFrame, count, waitMs, reconnectAttempts, seekCount, seekMs,
            recoveryCount, recoveryMs, continued,
        )
    }

    companion object {
        // How long after a seek or a reconnect a new wait is attributed to it.
        const val SEEK_WINDOW_MS = 4_000L
        const val RECOVERY_WINDOW_MS = 5_000L
    }
}
