package dev.valvitix.desktop.client

import dev.valvitix.core.security.AdultContent
import dev.valvitix.core.sources.PlaylistEntry
import java.nio.file.Path

// Disk-backed index of the most recently watched, unfinished episode of each
// accessible series. Rows are sorted newest first and read in pages of 50
// through a cursor. A trailing descriptor row closes the run.
class SeriesContinuationIndex private constructor(
    private val resources: SeriesContinuationResources,
    private val run: SessionCatalog,
    private val count: Long,
    // Trailing row of the run; checked on every access to confirm the run is
    // still the one this index was built with.
    private val descriptor: PlaylistEntry,
    private val valid: () -> Boolean,
) : AutoCloseable {
    @Volatile
    private var retired = false

    /**
     * valid() is consulted on each call, so a change elsewhere invalidates the index without
     * closing it.
     */
    fun isCurrent(): Boolean = !retired && valid()

    internal fun resumeCursor(ordinal: Long, query: String, favorites: Boolean): SeriesContinueCursor {
        // The ordinal is clamped to the last row of the index.
        check(isCurrent() && ordinal >= 0)
        return SeriesContinueCursor.create(
            this,
            ordinal.coerceAtMost((count - 1).coerceAtLeast(0)),
            query,
            favorites,
        )
    }

    private fun checkCurrent(checkCancelled: () -> Unit) {
        checkCancelled()
        if (!isCurrent()) throw ContinuationChanged()
        // The run must still hold exactly count rows plus the descriptor, with the descriptor
        // unchanged at position count. Math.addExact throws ArithmeticException rather than
        // wrapping if count is Long.MAX_VALUE.
        check(run.count == Math.addExact(count, 1L) && run.entry(count) == descriptor)
    }

    fun page(
        cursor: SeriesContinueCursor?,
        query: String,
        favorites: Boolean,
        catalog: SessionCatalog,
        source: SavedCatalogSource,
        progress: PersistentPlaybackProgress,
        canAccess: (PlaylistEntry) -> Boolean,
        pageCurrent: () -> Boolean,
        checkCancelled: () -> Unit,
    ): SeriesContinuePage {
        checkCurrent(checkCancelled)
        // A cursor is only valid with the index and filters it was made for, since its ordinal
        // counts rows under those filters.
        check(cursor == null || (cursor.belongsTo(this) && cursor.query == query && cursor.favorites == favorites))
        val start = cursor ?: SeriesContinueCursor.create(this, 0, query, favorites)
        // Equal to count is allowed and yields an empty final page.
        check(start.ordinal in 0..count)
        val rows = ArrayList<SeriesContinueRow>(50)
        for (ordinal in start.ordinal until count) {
            checkCurrent(checkCancelled)
            val item = run.entry(ordinal)
            // Every row before the descriptor is a resolved series row without
            // a playable URL.
            check(item.kind == "continue-series" && item.url.isEmpty())
            val parentIndex = item.externalId.toLong()
            val parent = catalog.entry(parentIndex)
            // The row must still point at the same series in the catalog, so a
            // stale index cannot lend another item's name, group, or image.
            check(parent.kind == "series" && parent.identity() == item.parent)
            // Progress that disappeared, finished, or moved on since the build
            // invalidates the whole index.
            val pending = progress.readIdentity(source, item.scope) ?: throw ContinuationChanged()
            // The stored timestamp must equal the current one exactly. Any newer save to this
            // episode, even an unfinished one, forces a rebuild, because another episode might now
            // be newer.
            if (pending.completed || pending.positionMillis <= 0 || pending.updatedAtMillis != item.epgId.toLong()) {
                throw ContinuationChanged()
            }
            // Access and favorites are reread on every page rather than captured
            // at build time.
            val visible = canAccess(parent) && canAccess(item)
            val favorite = catalog.favorite(parentIndex)
            if (!visible || (favorites && !favorite)) continue
            if (query.isNotBlank() && !(parent.name.contains(query, true) || parent.group.contains(query, true) || item.icon.contains(query, true))) continue
            // The size test runs only after a row has passed the filters, so the returned cursor
            // points at the first matching row that did not fit, and the next page starts by
            // re-examining it. A page therefore holds at most 50 rows and never skips a match.
            if (rows.size == 50) return SeriesContinuePage(
                rows, SeriesContinueCursor.create(this, ordinal, query, favorites), start
            ) { isCurrent() && pageCurrent() }
            // The adult flag combines the parent's current state with the flag recorded at build
            // time.
            val row = CatalogRow(parentIndex, parent.name, parent.group, "series", favorite, adult = AdultContent.isAdultEntry(parent) || item.adult, icon = parent.icon)
            rows += SeriesContinueRow(row, item.icon, item.season, item.episode, pending.positionMillis, pending.updatedAtMillis, item.parent, item.scope) { isCurrent() && pageCurrent() }
        }
        checkCurrent(checkCancelled)
        return SeriesContinuePage(rows, null, start) { isCurrent() && pageCurrent() }
    }

    override fun close() {
        // Retire first so readers stop before the resources are released.
        retired = true
        resources.close()
    }

    /**
     * The rendering exposes no contents.
     */
    override fun toString(): String = "SeriesContinuationIndex([redacted])"

    companion object {
        // Orders by name, then by external id.
        private val byName = Comparator<PlaylistEntry> { a, b -> a.name.compareTo(b.name) }
        private val byIdentity = Comparator<PlaylistEntry> { a, b -> byName.compare(a, b).takeIf { it != 0 } ?: a.externalId.compareTo(b.externalId) }
        // Newest progress timestamp (kept in epgId) first, then parent identity
        // ascending.
        private val byRecent = Comparator<PlaylistEntry> { a, b ->
            val compared = b.epgId.toLong().compareTo(a.epgId.toLong())
            // The parent identity tie-break gives a fixed order when update times are equal, so
            // cursor ordinals stay stable.
            if (compared != 0) compared else a.parent.compareTo(b.parent)
        }

        fun build(
            catalog: SessionCatalog,
            source: SavedCatalogSource,
            references: PersistentSeriesReferences,
            progress: PersistentPlaybackProgress,
            binding: String,
            canAccess: (PlaylistEntry) -> Boolean,
            resolveEpisodes: (PlaylistEntry, () -> Unit, (PlaylistEntry) -> Unit) -> Unit,
            valid: () -> Boolean,
            checkCancelled: () -> Unit,
            retainCleanup: (AutoCloseable) -> Unit,
            parent: Path? = null,
        ): SeriesContinuationIndex {
            guard(checkCancelled, valid)
            // Only Xtream sources provide series and episode data.
            check(source.kind == "xtream")
            val path = parent ?: defaultParent()
            val resources = SeriesContinuationResources.create(path, { guard(checkCancelled, valid) })
            // Cleanup is registered with the caller before any run is written, so the files can be
            // released even if this method never returns.
            retainCleanup(resources)
            val runs = resources.runs
            var published = false
            try {
                // Saved episode references, keyed by parent identity.
                val refs = runs.sort(byIdentity, { emit ->
                    references.forEach(source, { guard(checkCancelled, valid); true }) { ref ->
                        guard(checkCancelled, valid)
                        // The slot keeps the parent identity in name and the episode identity in
                        // externalId, so byIdentity groups references by parent and orders them by
                        // episode within each parent.
                        emit(PlaylistEntry(ref.parentIdentity, "", "", "series-ref", ref.episodeIdentity))
                    }
                })
                // Series in the catalog, keyed by identity, with their catalog index.
                val parents = runs.sort(byIdentity, { emit ->
                    for (index in 0 until catalog.count) {
                        guard(checkCancelled, valid)
                        val entry = catalog.entry(index)
                        if (entry.kind == "series") emit(PlaylistEntry(entry.identity(), index.toString(), "", "series-parent"))
                    }
                })
                val resolved = runs.create()
                var r = 0L
                var p = 0L
                // Merge-join the sorted parents with the sorted references by
                // parent identity.
                while (p < parents.count) {
                    guard(checkCancelled, valid)
                    val slot = parents.entry(p)
                    val parentHash = slot.name
                    val parentIndex = slot.group.toLong()
                    val currentParent = catalog.entry(parentIndex)
                    var parentAllowed = canAccess(currentParent)
                    p++
                    // Parents sharing an identity are allowed only if every one
                    // of them is accessible.
                    while (p < parents.count && parents.entry(p).name == parentHash) {
                        guard(checkCancelled, valid)
                        parentAllowed = parentAllowed && canAccess(catalog.entry(parents.entry(p).group.toLong()))
                        p++
                    }
                    // Both runs use the same order, so r only moves forward.
                    while (r < refs.count && refs.entry(r).name < parentHash) {
                        guard(checkCancelled, valid)
                        r++
                    }
                    val first = r
                    while (r < refs.count && refs.entry(r).name == parentHash) {
                        guard(checkCancelled, valid)
                        r++
                    }
                    // References for a skipped parent have already been passed over, so r stays
                    // aligned for the next parent.
                    if (!parentAllowed || first == r) continue
                    // Keep only references with saved, unfinished progress.
                    val eligible = runs.create()
                    var i = first
                    while (i < r) {
                        guard(checkCancelled, valid)
                        val ref = refs.entry(i++)
                        val saved = progress.readIdentity(source, ref.externalId)
                        if (saved != null && !saved.completed && saved.positionMillis > 0) eligible.append(ref)
                    }
                    eligible.finish()
                    // A parent with no unfinished progress skips episode resolution entirely.
                    if (eligible.count == 0L) { runs.dispose(eligible); continue }
                    val episodes = runs.create()
                    // Collect the parent's episodes; any that do not belong to
                    // it fail the build.
                    resolveEpisodes(currentParent, { guard(checkCancelled, valid) }) { child ->
                        guard(checkCancelled, valid)
                        check(
                            child.kind == "episode" &&
                                child.parent == parentHash && child.scope == currentParent.scope &&
                                child.externalId.isNotBlank()
                        )
                        episodes.append(child)
                    }
                    guard(checkCancelled, valid)
                    episodes.finish()
                    // Episode identities sorted for the join with the eligible
                    // references.
                    val children = runs.sort(byIdentity, { emit ->
                        for (index in 0 until episodes.count) {
                            guard(checkCancelled, valid)
                            // externalId carries the episode's ordinal in the episode run.
                            emit(PlaylistEntry(episodes.entry(index).identity(), "", "", "episode-slot", index.toString()))
                        }
                    })
                    var e = 0L
                    var c = 0L
                    // Pick the most recently updated unfinished episode. Ties go
                    // to the smaller identity; identities that occur more than
                    // once among the episodes are skipped.
                    var chosen: PlaylistEntry? = null
                    var chosenProgress: PlaybackProgress? = null
                    while (e < eligible.count && c < children.count) {
                        guard(checkCancelled, valid)
                        val ref = eligible.entry(e)
                        val childSlot = children.entry(c)
                        // Within one parent, byIdentity leaves eligible ordered by episode
                        // identity (externalId), and children are ordered by identity (name). A
                        // single forward walk of e and c therefore finds every match.
                        val compare = ref.externalId.compareTo(childSlot.name)
                        if (compare < 0) e++
                        else if (compare > 0) c++
                        else {
                            val hash = childSlot.name
                            var duplicates = 0L
                            while (c < children.count && children.entry(c).name == hash) {
                                guard(checkCancelled, valid)
                                duplicates++
                                c++
                            }
                            e++
                            if (duplicates != 1L) continue
                            val child = episodes.entry(childSlot.externalId.toLong())
                            // Access is checked again per episode, because a parent that passed
                            // may still contain episodes that do not.
                            if (!canAccess(currentParent) || !canAccess(child)) continue
                            // Progress is read again here, through the episode entry, after the
                            // earlier identity-based filter.
                            val saved = progress.read(source, child) ?: continue
                            if (saved.completed || saved.positionMillis <= 0) continue
                            val current = chosen
                            val currentProgress = chosenProgress
                            val selected = when {
                                currentProgress == null || saved.updatedAtMillis > currentProgress.updatedAtMillis -> true
                                saved.updatedAtMillis < currentProgress.updatedAtMillis -> false
                                // Equal timestamps: prefer the smaller identity.
                                else -> {
                                    checkNotNull(current)
                                    child.identity().compareTo(current.identity()) < 0
                                }
                            }
                            if (selected) { chosen = child; chosenProgress = saved }
                        }
                    }
                    val child = chosen
                    val saved = chosenProgress
                    if (child != null && saved != null) {
                        guard(checkCancelled, valid)
                        // Fields are read back by page(): externalId holds the parent's catalog
                        // index, icon the episode name, parent the parent identity, scope the
                        // episode identity, and epgId the progress update time that page()
                        // compares against.
                        resolved.append(PlaylistEntry(
                            currentParent.name, currentParent.group, "", "continue-series", parentIndex.toString(),
                            child.name, parentHash, child.season, child.episode, child.identity(),
                            saved.positionMillis.toString(), saved.updatedAtMillis.toString(),
                            adult = AdultContent.isAdultEntry(child) || AdultContent.isAdultEntry(currentParent),
                        ))
                    }
                    // Temporary runs are disposed for each parent, so disk use stays bounded by
                    // one parent's episodes.
                    runs.dispose(children)
                    runs.dispose(episodes)
                    runs.dispose(eligible)
                }
                resolved.finish()
                runs.dispose(refs)
                runs.dispose(parents)
                // At most one row per parent, newest first.
                val ordered = runs.sort(byRecent, { emit ->
                    for (index in 0 until resolved.count) { guard(checkCancelled, valid); emit(resolved.entry(index)) }
                })
                runs.dispose(resolved)
                val count = ordered.count
                // This fails before the descriptor is appended if count + 1 would overflow,
                // matching the arithmetic checkCurrent repeats on every access.
                Math.addExact(count, 1L)
                // Trailing descriptor row binding the run to this source.
                val descriptor = PlaylistEntry(
                    "GRN-CONTINUE-SERIES-1", count.toString(), "", "continue-descriptor",
                    binding, scope = source.scopeFingerprint(),
                )
                ordered.append(descriptor)
                ordered.finish()
                guard(checkCancelled, valid)
                // published becomes true only after construction succeeds. From then on the index
                // owns the resources and the catch block no longer closes them.
                return SeriesContinuationIndex(resources, ordered, count, descriptor, valid).also { published = true }
            } catch (failure: Throwable) {
                // A failed build releases its resources; a cleanup failure is
                // attached to the original error.
                if (!published) {
                    try {
                        resources.close()
                    } catch (closeFailure: Exception) {
                        failure.addSuppressed(closeFailure)
                    }
                }
                throw failure
            }
        }

        private fun defaultParent(): Path {
            // Without LOCALAPPDATA there is nowhere to place the runs, so building is reported as
            // unavailable rather than failing.
            val local = System.getenv("LOCALAPPDATA")?.let(Path::of)
                ?: throw ContinuationUnavailable()
            check(local.isAbsolute)
            return local.resolve("ValviTix/series-continue-sessions")
        }

        private fun guard(checkCancelled: () -> Unit, valid: () -> Boolean) {
            checkCancelled()
            if (!valid()) throw ContinuationChanged()
        }
    }
}
