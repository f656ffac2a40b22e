/*
 * Holds a continue page with generation, epoch and revision counters and any restored cursor
 * history.
 */
package dev.valvitix.desktop.client

data class ClientContinuePage(
    val generation: Long,
    val sourceEpoch: Long,
    val authorizationEpoch: Long,
    val revision: Long,
    val page: MovieContinuePage,
    val restoredHistory: List<MovieContinueCursor> = emptyList(),
)
