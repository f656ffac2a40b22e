package dev.valvitix.desktop.client

/**
 * What clearing a history store did: cleared when nothing is left, removed the records deleted,
 * started once deletion had begun.
 */
data class HistoryClearResult(val cleared: Boolean, val removed: Long, val started: Boolean = removed > 0)
