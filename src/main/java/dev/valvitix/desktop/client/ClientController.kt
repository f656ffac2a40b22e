package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.desktop.client.adult.AdultAccessPermit
import dev.valvitix.desktop.proof.PlaybackSnapshot

/** Skeleton. */
internal class ClientController {
    class ProgressContext

    fun postActor(action: () -> Unit): Boolean = TODO()
    fun connectionForEditCurrent(expectedSourceEpoch: Long, origin: SavedCatalogSource?): Boolean = TODO()
    fun offerNextEpisodeCheckCurrent(
        context: ProgressContext, snapshot: PlaybackSnapshot, epoch: Long, gen: Long, filter: Long,
        requestedIntent: Long, authorization: Long, access: AdultAccessPermit?,
    ): Unit = TODO()
    fun recordLiveAdmissionCurrent(context: ProgressContext, snapshot: PlaybackSnapshot, nativeCurrent: () -> Boolean): Boolean = TODO()
    fun playRecentLiveAdmitted(
        intent: Long, row: TvRecentRow, catalog: SessionCatalog, source: SavedCatalogSource, epoch: Long, gen: Long,
        entry: PlaylistEntry, access: AdultAccessPermit, store: PersistentLiveRecents,
    ): Boolean = TODO()
    fun replayCanonicalEpisodeCurrent(
        check: () -> Unit, epoch: Long, oldGeneration: Long, filter: Long, intent: Long, authorization: Long,
        parent: PlaylistEntry, access: AdultAccessPermit, additionalCurrent: () -> Boolean,
    ): Unit = TODO()
}
