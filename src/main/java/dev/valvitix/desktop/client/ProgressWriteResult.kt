package dev.valvitix.desktop.client

/**
 * cleanupWarning defaults to false, so a plain result reports no warning.
 */
internal data class ProgressWriteResult(
    val saved: Boolean,
    val cleanupWarning: Boolean = false,
)
