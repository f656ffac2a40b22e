/*
 * Reports whether a save committed and whether temp-file cleanup failed afterward.
 */
package dev.valvitix.desktop.client

internal data class RuntimeWriteResult(val saved: Boolean, val cleanupWarning: Boolean = false)
