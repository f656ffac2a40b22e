/*
 * Builds and serves a disk-backed list of recently played live channels that stores only
 * references: catalog index, entry identity and played-at time. build walks the catalog once and
 * runs two external sorts through the shared ContinuationRuns. The first sort drops identities
 * that occur more than once, hidden entries and unplayed entries. The second orders the survivors
 * newest first, and a descriptor entry is then appended to seal the run. page later walks that run
 * from a cursor and rebuilds each row from the live catalog. It checks every row against the store
 * and returns up to 50 rows plus a resume cursor.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.security.AdultContent
import dev.valvitix.core.sources.PlaylistEntry
import java.nio.file.Path
import java.util.UUID

/**
 * Private disk-backed index of TV Recents for one catalog snapshot.
 *
 * It stores only catalog indexes, entry identities and played-at timestamps,
 * never stream locators. TV pages derive their rows from the current catalog at
 * request time using those references.
 */
class TvRecentsIndex private constructor(
    private val resources: TvRecentResources,
    private val run: SessionCatalog,
    private val count: Long,
    private val descriptor: PlaylistEntry,
    private val valid: () -> Boolean,
) : AutoCloseable {
    /**
     * Set by close; every isCurrent check and every validity lambda given to pages and rows then
     * reports false.
     */
    private var closed = false

    val isCurrent: Boolean get() = !closed && valid()

    /**
     * Clamps to the last reference. With count 10, ordinal 25 becomes 9; with count 0, it becomes
     * 0.
     */
    internal fun resumeCursor(
        ordinal: Long,
        query: String,
        favorites: Boolean,
    ): TvRecentCursor {
        check(isCurrent && ordinal >= 0)
        return TvRecentCursor.create(
            this,
            ordinal.coerceAtMost((count - 1).coerceAtLeast(0)),
            query,
            favorites,
        )
    }

    /**
     * Cancellation is checked first, then staleness, then run integrity. With count 3 the run must
     * hold 4 entries, with this index's descriptor at position 3.
     */
    private fun checkCurrent(checkCancelled: () -> Unit) {
        checkCancelled()
        if (!isCurrent) throw LiveRecentsChanged()
        // The run must still end with this index's own descriptor.
        check(run.count == Math.addExact(count, 1) && run.entry(count) == descriptor)
    }

    /**
     * A cursor from another index, or one with a different query or favorites flag, fails a check
     * instead of being reinterpreted.
     */
    fun page(
        cursor: TvRecentCursor?,
        query: String,
        favorites: Boolean,
        catalog: SessionCatalog,
        source: SavedCatalogSource,
        store: PersistentLiveRecents,
        allowed: (PlaylistEntry) -> Boolean,
        current: () -> Boolean,
        checkCancelled: () -> Unit,
    ): TvRecentPage {
        checkCurrent(checkCancelled)
        check(descriptor.scope == source.scopeFingerprint())
        cursor?.let { check(it.belongsTo(this) && it.query == query && it.favorites == favorites) }
        val start = cursor ?: TvRecentCursor.create(this, 0, query, favorites)
        // An ordinal equal to count is allowed; it yields an empty page with no next cursor.
        check(start.ordinal in 0..count)

        val rows = ArrayList<TvRecentRow>(50)
        var ordinal = start.ordinal
        while (ordinal < count) {
            checkCurrent(checkCancelled)
            // A reference holds the catalog index as name and the played-at time as group.
            val reference = run.entry(ordinal)
            // Each stored reference is re-validated against the current catalog. If the store's
            // timestamp no longer equals the indexed one, the index is treated as changed.
            check(reference.kind == "tv-recent-ref" && reference.url.isEmpty())
            val origin = reference.name.toLong()
            val playedAt = reference.group.toLong()
            val entry = catalog.entry(origin)
            check(entry.kind == "live" && entry.identity() == reference.externalId)
            val stored = store.read(source, entry)
            if (stored != playedAt) throw LiveRecentsChanged()
            val favorite = catalog.favorite(origin)
            if (allowed(entry) &&
                (!favorites || favorite) &&
                (query.isBlank() || entry.name.contains(query, true) || entry.group.contains(query, true))
            ) {
                // Reached only on the 51st matching row, which is not added; the next cursor
                // points at its ordinal, so the following page starts with it. Filtered-out
                // references do not count toward the 50.
                if (rows.size == 50) {
                    return TvRecentPage(rows, start, TvRecentCursor.create(this, ordinal, query, favorites)) {
                        isCurrent && current()
                    }
                }
                rows.add(TvRecentRow(
                    CatalogRow(
                        origin,
                        entry.name,
                        entry.group,
                        entry.kind,
                        favorite,
                        AdultContent.isAdultEntry(entry),
                        icon = entry.icon,
                        epgId = entry.epgId,
                    ),
                    playedAt,
                    entry.identity(),
                ) { isCurrent && current() })
            }
            ordinal = Math.addExact(ordinal, 1)
        }
        // Final check so that a last page with no next cursor is never returned from a stale or
        // cancelled index.
        checkCurrent(checkCancelled)
        return TvRecentPage(rows, start, null) { isCurrent && current() }
    }

    override fun close() {
        // Set before releasing resources, so the index reports not current even if resources.close
        // throws.
        closed = true
        resources.close()
    }

    override fun toString(): String = "TvRecentsIndex([redacted])"

    companion object {
        fun build(
            catalog: SessionCatalog,
            source: SavedCatalogSource,
            store: PersistentLiveRecents,
            sourceEpoch: Long,
            generation: Long,
            revision: Long,
            authorization: Long,
            allowed: (PlaylistEntry) -> Boolean,
            valid: () -> Boolean,
            checkCancelled: () -> Unit,
            retain: (AutoCloseable) -> Unit,
            parent: Path = Path.of(System.getProperty("java.io.tmpdir"), "grn-tv-recents"),
        ): TvRecentsIndex {
            // Also passed to TvRecentResources, so directory creation and both sorts honour
            // cancellation and staleness.
            fun guard() {
                checkCancelled()
                if (!valid()) throw LiveRecentsChanged()
            }

            guard()
            val resources = TvRecentResources.create(parent, ::guard)
            // Resources are handed over right after creation, before any sorting starts.
            retain(resources)
            val sorter = resources.runs
            try {
                // Emits one reference per live entry. Hidden entries are marked adult and get no
                // played-at time; for example, an unplayed entry at index 7 becomes name "7",
                // group "-1". Sorting by identity puts all copies of an identity next to each
                // other.
                val identities = sorter.sort(
                    compareBy<PlaylistEntry> { it.externalId }.thenBy { it.name.toLong() },
                ) { emit ->
                    var index = 0L
                    while (index < catalog.count) {
                        guard()
                        val entry = catalog.entry(index)
                        if (entry.kind == "live") {
                            val visible = allowed(entry)
                            val playedAt = if (visible) store.read(source, entry) else null
                            emit(PlaylistEntry(
                                index.toString(),
                                (playedAt ?: -1L).toString(),
                                "",
                                "tv-recent-ref",
                                entry.identity(),
                                adult = !visible,
                            ))
                        }
                        index = Math.addExact(index, 1)
                    }
                }
                // Ties on played-at time are broken by catalog index, higher index first.
                val ordered = sorter.sort(
                    compareByDescending<PlaylistEntry> { it.group.toLong() }
                        .thenByDescending { it.name.toLong() },
                ) { emit ->
                    // Keep only identities that occur exactly once, are not hidden and have a played-at time.
                    var cursor = 0L
                    while (cursor < identities.count) {
                        guard()
                        val candidate = identities.entry(cursor++)
                        var duplicate = false
                        // Consumes every further reference with the same identity, so a duplicated
                        // identity drops all of its copies, not just the extra ones.
                        while (
                            cursor < identities.count &&
                            identities.entry(cursor).externalId == candidate.externalId
                        ) {
                            guard()
                            duplicate = true
                            cursor += 1L
                        }
                        // A group of -1 marks an entry that was never played or is hidden.
                        if (!duplicate && !candidate.adult && candidate.group.toLong() >= 0) {
                            emit(candidate)
                        }
                    }
                }
                // The identity-sorted run is no longer needed once the second sort has consumed
                // it.
                sorter.dispose(identities)
                val count = ordered.count
                // Records the row count and the source scope; page compares that scope and
                // checkCurrent compares this descriptor.
                val descriptor = PlaylistEntry(
                    "GRN-TV-RECENTS-1",
                    count.toString(),
                    "",
                    "tv-recents-descriptor",
                    UUID.randomUUID().toString(),
                    parentName = "$sourceEpoch:$generation:$revision:$authorization",
                    scope = source.scopeFingerprint(),
                )
                ordered.append(descriptor)
                ordered.finish()
                guard()
                return TvRecentsIndex(resources, ordered, count, descriptor, valid)
            } catch (failure: Throwable) {
                // Any failure, including cancellation, releases the resources. A cleanup error is
                // attached as suppressed so the original failure is the one rethrown.
                try {
                    resources.close()
                } catch (cleanup: Exception) {
                    failure.addSuppressed(cleanup)
                }
                throw failure
            }
        }
    }
}
