/*
 * Outcome of a progress write, with a cleanup warning flag that defaults to false.
 */
package dev.valvitix.desktop.client

data class ProgressWriteResult(
    val saved: Boolean,
    val cleanupWarning: Boolean = false,
)
