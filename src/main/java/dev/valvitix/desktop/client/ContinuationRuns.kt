/*
 * Sorts a stream of playlist entries into one on-disk session catalog. Entries are buffered in
 * chunks of 256, each chunk is sorted and written as a run, and runs are merged pairwise like a
 * binary counter across 64 bins, keeping equal entries in input order. Every catalog created stays
 * in owned until it is disposed or released, so close removes whatever an aborted sort left
 * behind. The result of sort is still owned; a caller keeps it by releasing it.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry

import java.nio.file.Path

/** External merge sort over temporary session catalogs; closing disposes any runs still owned. */
class ContinuationRuns(
    private val directory: Path,
    private val checkCurrent: () -> Unit,
) : AutoCloseable {
    /**
     * Insertion-ordered set of catalogs this object must still close; create adds, dispose and
     * release remove.
     */
    private val owned = LinkedHashSet<SessionCatalog>()

    fun create(): SessionCatalog = SessionCatalog.createUnder(directory).also { owned.add(it) }

    fun dispose(run: SessionCatalog) {
        run.close()
        owned.remove(run)
    }

    /**
     * Hands a run to the caller without closing it; the check fails if the run is not owned, for
     * example when it is released twice.
     */
    fun release(run: SessionCatalog) {
        check(owned.remove(run))
    }

    fun sort(
        order: Comparator<PlaylistEntry>,
        input: (((PlaylistEntry) -> Unit) -> Unit),
    ): SessionCatalog {
        // Bin i holds a run built from 2^i flushed chunks, so the 64 bins are full only after 2^64
        // - 1 chunks.
        val bins = arrayOfNulls<SessionCatalog>(64)
        val chunk = ArrayList<PlaylistEntry>(256)
        input { entry ->
            checkCurrent()
            chunk += entry
            if (chunk.size == 256) flush(chunk, order, bins)
        }
        // Flushes the last partial chunk; flush returns at once if the count was a multiple of 256
        // or the input was empty.
        flush(chunk, order, bins)
        // Example: 600 entries leave the first 512 in bin 1 and the last 88 in bin 0, giving
        // merge(512-run, 88-run).
        var result: SessionCatalog? = null
        // Lower bins hold later entries, so each higher bin is merged as the left run and wins
        // ties, as in flush.
        for (run in bins) {
            if (run == null) continue
            result = result?.let { later -> merge(order, run, later) } ?: run
        }
        // Empty input yields a new, finished, empty catalog, owned like any other result.
        return result ?: create().also(SessionCatalog::finish)
    }

    /**
     * Iterates a copy because dispose removes from owned; a failing run does not stop the rest,
     * and any failure surfaces as ContinuationUnavailable after all are tried.
     */
    override fun close() {
        var failed = false
        for (run in owned.toList()) {
            try {
                dispose(run)
            } catch (e: Exception) {
                failed = true
            }
        }
        if (failed) throw ContinuationUnavailable()
    }

    /**
     * Stable two-way merge: on ties the left entry goes first, because right is taken only when
     * left compares strictly greater.
     */
    private fun merge(
        order: Comparator<PlaylistEntry>,
        left: SessionCatalog,
        right: SessionCatalog,
    ): SessionCatalog {
        val output = create()
        var l = 0L
        var r = 0L
        var a = if (l < left.count) left.entry(l) else null
        var b = if (r < right.count) right.entry(r) else null
        while (a != null || b != null) {
            checkCurrent()
            if (b != null && (a == null || order.compare(a, b) > 0)) {
                output.append(b)
                r = Math.addExact(r, 1L)
                b = if (r < right.count) right.entry(r) else null
            } else {
                output.append(checkNotNull(a))
                l = Math.addExact(l, 1L)
                a = if (l < left.count) left.entry(l) else null
            }
        }
        output.finish()
        // Inputs are disposed only after the output is finished; if anything earlier throws, all
        // three stay owned for close.
        dispose(left)
        dispose(right)
        return output
    }

    /**
     * Sorts the chunk in memory, writes it as one finished run, then carries it up the bins,
     * merging each occupied bin in as the earlier, left run until an empty bin takes the result.
     */
    private fun flush(
        chunk: ArrayList<PlaylistEntry>,
        order: Comparator<PlaylistEntry>,
        bins: Array<SessionCatalog?>,
    ) {
        if (chunk.isEmpty()) return
        checkCurrent()
        chunk.sortWith(order)
        var run = create()
        chunk.forEach { entry ->
            checkCurrent()
            run.append(entry)
        }
        run.finish()
        chunk.clear()
        var level = 0
        while (true) {
            checkCurrent()
            // Fails only when all 64 bins are occupied.
            check(level < bins.size)
            val previous = bins[level]
            if (previous == null) {
                bins[level] = run
                return
            }
            bins[level] = null
            run = merge(order, previous, run)
            level++
        }
    }
}
