/*
 * Builds a disk-backed list of movies with unfinished, nonzero saved progress, newest update
 * first, and serves it in pages of up to 50 rows. build scans the catalog, sorts candidates in
 * chunks of 256 into runs under a fresh random directory, merges the runs, and appends a
 * descriptor entry after the last candidate. page re-reads each candidate's catalog entry and
 * saved progress and throws ContinuationChanged if either moved on since build. It then filters by
 * access, favorites and query. Cursors only work with the index that made them, and close releases
 * the run and its directory.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.security.AdultContent
import dev.valvitix.core.sources.PlaylistEntry

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID

/**
 * count is the number of candidate entries in run; the descriptor sits at ordinal count, so run
 * holds count + 1 entries.
 */
internal class MovieContinuationIndex private constructor(
    private val directory: Path,
    private val run: SessionCatalog,
    private val count: Long,
    private val descriptor: PlaylistEntry,
    private val valid: () -> Boolean,
) : AutoCloseable {
    @Volatile
    private var closed = false

    /**
     * Becomes false for good after close, and otherwise follows the supplied valid callback.
     */
    val isCurrent: Boolean get() = !closed && valid()

    internal fun resumeCursor(ordinal: Long, query: String, favorites: Boolean): MovieContinueCursor {
        // The ordinal is clamped to the last candidate: with count 10, ordinal 25 resumes at 9;
        // with count 0 it resumes at 0.
        check(isCurrent && ordinal >= 0L)
        return MovieContinueCursor.create(
            this,
            ordinal.coerceAtMost((count - 1).coerceAtLeast(0L)),
            query,
            favorites,
        )
    }

    private fun checkCurrent(checkCancelled: () -> Unit) {
        checkCancelled()
        if (!isCurrent) throw ContinuationChanged()
        // The run must still end with exactly the descriptor written by build; addExact throws
        // instead of wrapping when count is Long.MAX_VALUE.
        check(run.count == Math.addExact(count, 1L) && run.entry(count) == descriptor)
    }

    fun page(
        cursor: MovieContinueCursor?,
        query: String,
        favorites: Boolean,
        catalog: SessionCatalog,
        source: SavedCatalogSource,
        progress: PersistentPlaybackProgress,
        canAccess: (PlaylistEntry) -> Boolean,
        pageCurrent: () -> Boolean,
        checkCancelled: () -> Unit,
    ): MovieContinuePage {
        checkCurrent(checkCancelled)
        if (cursor != null) {
            // A cursor from another index, or made for a different query or favorites setting,
            // fails with IllegalStateException.
            check(cursor.belongsTo(this) && cursor.query == query && cursor.favorites == favorites)
        }
        val start = cursor ?: MovieContinueCursor.create(this, 0L, query, favorites)
        // The range includes count, so a cursor at the end yields an empty page with no next
        // cursor.
        check(start.ordinal in 0L..count)
        val rows = ArrayList<MovieContinueRow>(50)
        var ordinal = start.ordinal
        // Stops before ordinal count, so the descriptor entry is never decoded as a candidate.
        while (ordinal < count) {
            checkCancelled()
            if (!isCurrent) throw ContinuationChanged()
            val candidate = decode(run.entry(ordinal))
            val entry = catalog.entry(candidate.index)
            // A mismatch at the stored catalog index fails the check with IllegalStateException
            // rather than ContinuationChanged.
            check(entry.kind == "movie" && entry.identity() == candidate.identity)
            val saved = progress.read(source, entry) ?: throw ContinuationChanged()
            // Completion, a reset to zero, or any new update timestamp invalidates the whole index
            // instead of skipping the row, since the stored order would no longer hold.
            if (saved.completed || saved.positionMillis <= 0L || saved.updatedAtMillis != candidate.updated) {
                throw ContinuationChanged()
            }
            val favorite = catalog.favorite(candidate.index)
            val matchesQuery = query.isBlank() ||
                entry.name.contains(query, ignoreCase = true) ||
                entry.group.contains(query, ignoreCase = true)
            // Filters apply only at page time, so one page may scan many stored candidates that do
            // not match.
            if (canAccess(entry) && (!favorites || favorite) && matchesQuery) {
                // A further match after a full page starts the next page here.
                if (rows.size == 50) {
                    // The next cursor points at this 51st match, so the following page starts with
                    // it; a match at ordinal 120 yields a cursor at 120.
                    checkCurrent(checkCancelled)
                    return MovieContinuePage(
                        rows,
                        MovieContinueCursor.create(this, ordinal, query, favorites),
                        start,
                    ) { isCurrent && pageCurrent() }
                }
                val row = CatalogRow(
                    candidate.index,
                    entry.name,
                    entry.group,
                    entry.kind,
                    favorite,
                    AdultContent.isAdultEntry(entry),
                    entry.season,
                    entry.episode,
                    entry.icon,
                )
                // Each row stays usable only while both this index and the page's own check remain
                // current.
                rows += MovieContinueRow(row, saved.positionMillis, saved.updatedAtMillis, candidate.identity) {
                    isCurrent && pageCurrent()
                }
            }
            ordinal = Math.addExact(ordinal, 1L)
        }
        checkCurrent(checkCancelled)
        // The end of the run was reached, so there is no next cursor.
        return MovieContinuePage(rows, null, start) { isCurrent && pageCurrent() }
    }

    @Throws(ContinuationUnavailable::class)
    override fun close() {
        // Repeat calls do nothing; closed is set before cleanup, so isCurrent turns false even if
        // cleanup throws.
        if (closed) return
        closed = true
        var failed = false
        // Each cleanup step runs even after an earlier one failed, and a single
        // ContinuationUnavailable is thrown once both have been tried.
        failed = try { run.close(); failed } catch (e: Exception) { true }
        failed = try { Files.deleteIfExists(directory); failed } catch (e: Exception) { true }
        if (failed) throw ContinuationUnavailable()
    }

    override fun toString(): String = "MovieContinuationIndex([redacted])"

    /**
     * Stored in a run as a PlaylistEntry with the index in name, the update time in group and the
     * identity in externalId; decode reverses this.
     */
    private data class Candidate(val index: Long, val identity: String, val updated: Long) {
        fun encode() = PlaylistEntry(
            name = index.toString(), group = updated.toString(), url = "", kind = "movie", externalId = identity,
        )

        override fun toString(): String = "Candidate([redacted])"
    }

    companion object {
        private const val CHUNK = 256

        // Most recently updated first, ties broken by higher catalog index.
        private val order = Comparator<Candidate> { a, b ->
            val recent = b.updated.compareTo(a.updated)
            // With equal update times 5, index 7 sorts before index 3.
            if (recent != 0) recent else b.index.compareTo(a.index)
        }

        private fun decode(entry: PlaylistEntry): Candidate {
            // The descriptor, with kind continue-descriptor, is rejected here; a non-numeric name
            // or group throws NumberFormatException at toLong.
            check(entry.kind == "movie" && entry.url.isEmpty() && Regex("[0-9a-f]{64}").matches(entry.externalId))
            val index = entry.name.toLong()
            val updated = entry.group.toLong()
            check(index >= 0L && updated >= 0L)
            return Candidate(index, entry.externalId, updated)
        }

        private fun defaultParent(): Path {
            // A missing environment variable or a relative base path stops the build.
            val base = System.getenv("LOCALAPPDATA") ?: throw ContinuationUnavailable()
            return Path.of(base).also { check(it.isAbsolute) }
                .resolve("ValviTix/continue-sessions")
        }

        private fun guard(checkCancelled: () -> Unit, valid: () -> Boolean) { checkCancelled(); if (!valid()) throw ContinuationChanged() }

        /**
         * Every run is registered in owned so build's cleanup can close any run not yet disposed.
         */
        private fun createRun(directory: Path, owned: MutableSet<SessionCatalog>): SessionCatalog =
            SessionCatalog.createUnder(directory).also(owned::add)

        private fun dispose(owned: MutableSet<SessionCatalog>, run: SessionCatalog) {
            run.close()
            owned.remove(run)
        }

        private fun merge(
            directory: Path,
            owned: MutableSet<SessionCatalog>,
            checkCancelled: () -> Unit,
            valid: () -> Boolean,
            left: SessionCatalog,
            right: SessionCatalog,
        ): SessionCatalog {
            val output = createRun(directory, owned)
            var l = 0L
            var r = 0L
            var a = if (l < left.count) decode(left.entry(l)) else null
            var b = if (r < right.count) decode(right.entry(r)) else null
            while (a != null || b != null) {
                guard(checkCancelled, valid)
                // b is taken only when a sorts strictly after it, so on a tie the left run's entry
                // goes first.
                if (b != null && (a == null || order.compare(a, b) > 0)) {
                    output.append(b.encode()); r = Math.addExact(r, 1L)
                    b = if (r < right.count) decode(right.entry(r)) else null
                } else {
                    output.append(checkNotNull(a).encode()); l = Math.addExact(l, 1L)
                    a = if (l < left.count) decode(left.entry(l)) else null
                }
            }
            output.finish()
            // Inputs are closed and unregistered only after the merged output is finished.
            dispose(owned, left)
            dispose(owned, right)
            return output
        }

        private fun flush(
            chunk: ArrayList<Candidate>,
            bins: Array<SessionCatalog?>,
            directory: Path,
            owned: MutableSet<SessionCatalog>,
            checkCancelled: () -> Unit,
            valid: () -> Boolean,
        ) {
            if (chunk.isEmpty()) return
            chunk.sortWith(order)
            var run = createRun(directory, owned)
            // guard runs before each append, so cancellation or a stale source stops the write
            // midway.
            for (item in chunk) { guard(checkCancelled, valid); run.append(item.encode()) }
            run.finish()
            chunk.clear()
            // Bins act as a binary counter: equal-level runs are merged and carried upward.
            for (level in bins.indices) {
                val previous = bins[level]
                // Level k holds a run of 256 × 2^k candidates: the first flush fills bin 0, and
                // the second merges with it into bin 1.
                if (previous == null) { bins[level] = run; return }
                bins[level] = null
                run = merge(directory, owned, checkCancelled, valid, previous, run)
            }
            // Reached only when all 64 bins are occupied.
            check(false)
        }

        fun build(
            catalog: SessionCatalog,
            source: SavedCatalogSource,
            progress: PersistentPlaybackProgress,
            sourceEpoch: Long,
            generation: Long,
            revision: Long,
            authorizationEpoch: Long,
            canAccess: (PlaylistEntry) -> Boolean,
            valid: () -> Boolean,
            checkCancelled: () -> Unit,
            parent: Path = defaultParent(),
        ): MovieContinuationIndex {
            guard(checkCancelled, valid)
            val base = parent.toAbsolutePath().normalize()
            var ancestor: Path? = base
            // Rejects a symbolic link anywhere on the path, and any existing ancestor whose real
            // path differs from its normalized form.
            while (ancestor != null) {
                check(!Files.isSymbolicLink(ancestor))
                if (Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS)) check(ancestor.toRealPath() == ancestor)
                ancestor = ancestor.parent
            }
            Files.createDirectories(base)
            val directory = base.resolve(UUID.randomUUID().toString())
            // createDirectory fails if the random name already exists, so the directory belongs to
            // this build alone.
            Files.createDirectory(directory)
            val owned = linkedSetOf<SessionCatalog>()
            var published = false
            var primary: Throwable? = null
            return try {
                val bins = arrayOfNulls<SessionCatalog>(64)
                val chunk = ArrayList<Candidate>(CHUNK)
                var index = 0L
                while (index < catalog.count) {
                    guard(checkCancelled, valid)
                    val entry = catalog.entry(index)
                    if (entry.kind == "movie" && canAccess(entry)) {
                        val saved = progress.read(source, entry)
                        // These are the same criteria page re-checks, along with the stored update
                        // time.
                        if (saved != null && !saved.completed && saved.positionMillis > 0L) {
                            chunk += Candidate(index, entry.identity(), saved.updatedAtMillis)
                            if (chunk.size == CHUNK) {
                                flush(chunk, bins, directory, owned, checkCancelled, valid)
                            }
                        }
                    }
                    index = Math.addExact(index, 1L)
                }
                // Writes the final partial chunk, which may hold fewer than 256 candidates.
                flush(chunk, bins, directory, owned, checkCancelled, valid)
                var result: SessionCatalog? = null
                // Folds the remaining bins from the lowest level upward into one run; an empty bin
                // set leaves result null.
                for (run in bins) if (run != null) result = result?.let {
                    merge(directory, owned, checkCancelled, valid, it, run)
                } ?: run
                val finalRun = result ?: createRun(directory, owned)
                val count = finalRun.count
                // The result is unused; the call throws if count + 1 would overflow, matching the
                // check in checkCurrent.
                Math.addExact(count, 1L)
                // The descriptor records the directory name, the four epoch and revision values,
                // and the source scope fingerprint.
                val descriptor = PlaylistEntry(
                    name = RUN_MAGIC,
                    group = count.toString(),
                    url = "",
                    kind = "continue-descriptor",
                    externalId = directory.fileName.toString(),
                    parentName = "$sourceEpoch:$generation:$revision:$authorizationEpoch",
                    scope = source.scopeFingerprint(),
                )
                finalRun.append(descriptor)
                finalRun.finish()
                guard(checkCancelled, valid)
                // Reads the descriptor back to confirm the finished run ends with it.
                check(finalRun.entry(count) == descriptor)
                MovieContinuationIndex(directory, finalRun, count, descriptor, valid).also { published = true }
            } catch (failure: Throwable) {
                primary = failure
                throw failure
            } finally {
                // On failure, closes every run still owned and deletes the directory. A cleanup
                // failure is added as suppressed to the original throwable, or thrown alone when
                // none was recorded.
                if (!published) {
                    var failed = false
                    for (run in owned) {
                        failed = try { run.close(); failed } catch (e: Exception) { true }
                    }
                    failed = try { Files.deleteIfExists(directory); failed } catch (e: Exception) { true }
                    if (failed) {
                        val original = primary ?: throw ContinuationUnavailable()
                        original.addSuppressed(ContinuationUnavailable())
                    }
                }
            }
        }

        private const val RUN_MAGIC = "GRN-CONTINUE-MOVIES-V1"
    }
}
