/*
 * Result of a save, with a flag for a cleanup warning.
 */
package dev.valvitix.desktop.client

data class SeriesReferenceWriteResult(val saved: Boolean, val cleanupWarning: Boolean = false)
