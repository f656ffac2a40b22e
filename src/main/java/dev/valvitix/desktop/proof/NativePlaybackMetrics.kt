/*
 * Feeds each polled player state into PlaybackWaitMetrics and returns its snapshot, marking the
 * first frame only once.
 */
package dev.valvitix.desktop.proof

import dev.valvitix.core.sources.PlaybackWaitMetrics

/** Converts libVLC transport state and picture progress into wait metrics. */
internal class NativePlaybackMetrics(clock: () -> Long) {
    private val counters = PlaybackWaitMetrics(clock, true)
    private var lastPictures = 0
    private var sawFrame = false

    fun observe(state: Int, pictures: Int?, paused: Boolean, recovering: Boolean): PlaybackWaitMetrics.Snapshot {
        // The first frame is marked only when the picture count rises: readings 0, 0, 3 mark it on
        // the third call, and null leaves the last count unchanged.
        val advanced = pictures != null && pictures > lastPictures
        if (pictures != null) lastPictures = pictures
        if (!sawFrame && advanced) {
            counters.firstFrame()
            sawFrame = true
        }
        val active = state in setOf(1, 2, 7) || recovering
        val waiting = when {
            // Paused takes priority over recovering, and both take priority over the state sets.
            paused -> false
            recovering -> true
            else -> state !in setOf(0, 5, 6)
        }
        counters.update(active, waiting)
        return counters.snapshot()
    }

    fun seeked() = counters.seeked()
    fun reconnected() = counters.reconnected()
    fun finish() = counters.finish()
}
