/*
 * Binds a recent live row, its catalog, source, playlist entry, adult permit and recents store,
 * together with intent, epoch and generation. These become a Boolean function that calls
 * ClientController.playRecentLiveAdmitted only when invoked.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.desktop.client.adult.AdultAccessPermit

internal class PlayRecentLiveAdmitted(
    private val owner: ClientController,
    private val intent: Long,
    private val row: TvRecentRow,
    private val catalog: SessionCatalog,
    private val source: SavedCatalogSource,
    private val epoch: Long,
    private val gen: Long,
    private val entry: PlaylistEntry,
    private val access: AdultAccessPermit,
    private val store: PersistentLiveRecents,
) : () -> Boolean {
    override fun invoke(): Boolean =
        owner.playRecentLiveAdmitted(intent, row, catalog, source, epoch, gen, entry, access, store)
}
