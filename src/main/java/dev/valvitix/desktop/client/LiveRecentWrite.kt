/*
 * Reports whether a recents write was saved; cleanupWarning defaults to false.
 */
package dev.valvitix.desktop.client

data class LiveRecentWrite(val saved: Boolean, val cleanupWarning: Boolean = false)
