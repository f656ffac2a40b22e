/*
 * Bundles one TvRecentPage with its generation, epoch and revision counters, plus restored
 * cursors, empty by default.
 */
package dev.valvitix.desktop.client

data class ClientTvRecentPage(
    val generation: Long,
    val sourceEpoch: Long,
    val authorizationEpoch: Long,
    val revision: Long,
    val page: TvRecentPage,
    val restoredHistory: List<TvRecentCursor> = emptyList()
)
