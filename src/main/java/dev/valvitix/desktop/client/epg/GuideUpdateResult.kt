/*
 * Carries an update's count and a cleanup-warning flag defaulting to false.
 */
package dev.valvitix.desktop.client.epg

internal data class GuideUpdateResult(val count: Long, val cleanupWarning: Boolean = false)
