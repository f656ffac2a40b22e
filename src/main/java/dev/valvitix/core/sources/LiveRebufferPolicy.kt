/*
 * Picks how much buffer live playback waits for after a stall. Stalls that come soon after the
 * previous resume count as a streak, and each extra one adds reserve.
 */
package dev.valvitix.core.sources

/** Live TV only: repeated stalls resume with more reserve, then settle when stable. */
class LiveRebufferPolicy(
    private val normalResumeMs: Int,
) {
    private var lastRebufferMs: Long? = null
    private var lastResumeMs: Long? = null
    private var consecutiveRebuffers = 0

    fun resumeTargetMs(rebufferMs: Long, nowMs: Long = rebufferMs): Int {
        // Repeated calls for the same rebuffer timestamp reuse the streak count instead of
        // recounting it.
        if (lastRebufferMs != rebufferMs) {
            val recentResume = lastResumeMs?.let { (rebufferMs - it) in 0 until STABLE_PLAYBACK_MS } == true
            // For example, with normalResumeMs 3000 and a stall 10 s after the last resume, the
            // count becomes 2 and the target is 4000. The cap of 3 limits the extra reserve to
            // 2000.
            consecutiveRebuffers = if (recentResume) (consecutiveRebuffers + 1).coerceAtMost(3) else 1
            lastRebufferMs = rebufferMs
            lastResumeMs = null
        }

        // A single recovery uses the normal reserve. Only instability widens it.
        if (nowMs - rebufferMs >= EXTRA_RESERVE_WINDOW_MS) return normalResumeMs
        return normalResumeMs + (consecutiveRebuffers - 1) * EXTRA_RESERVE_STEP_MS
    }

    fun resumed(nowMs: Long) {
        // Only the first resume after each rebuffer is kept.
        if (lastResumeMs == null) lastResumeMs = nowMs
    }

    fun reset() {
        lastRebufferMs = null
        lastResumeMs = null
        consecutiveRebuffers = 0
    }

    private companion object {
        const val STABLE_PLAYBACK_MS = 45_000L
        const val EXTRA_RESERVE_WINDOW_MS = 7_000L
        const val EXTRA_RESERVE_STEP_MS = 1_000
    }
}
