/*
 * Carries one read-only reading of player state, position, duration and resume, recovery and
 * volume flags, with optional evidence and wait metrics.
 */
package dev.valvitix.desktop.proof

import dev.valvitix.core.sources.PlaybackWaitMetrics

/**
 * Only state and timeMillis are required; volumePercent defaults to -1 and muted to null.
 */
internal data class PlaybackSnapshot(
    val state: Int,
    val timeMillis: Long,
    val evidence: PlaybackEvidence? = null,
    val durationMillis: Long = 0,
    val playbackToken: Long = 0,
    val resumePending: Boolean = false,
    val resumeFailed: Boolean = false,
    val seekable: Boolean = false,
    val volumePercent: Int = -1,
    val muted: Boolean? = null,
    val recoveryPending: Boolean = false,
    val recoveryAttempt: Int = 0,
    val recoveryExhausted: Boolean = false,
    val desiredPaused: Boolean = false,
    val metrics: PlaybackWaitMetrics.Snapshot? = null,
)
