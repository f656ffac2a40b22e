/*
 * One page of series-continue results, tagged with generation, epoch and revision counters, plus
 * any restored cursor history.
 */
package dev.valvitix.desktop.client

internal data class ClientSeriesContinuePage(
    val generation: Long,
    val sourceEpoch: Long,
    val authorizationEpoch: Long,
    val revision: Long,
    val page: SeriesContinuePage,
    val restoredHistory: List<SeriesContinueCursor> = emptyList(),
)
