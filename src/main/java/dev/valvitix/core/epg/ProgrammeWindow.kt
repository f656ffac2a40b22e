/*
 * Splits a time window into back-to-back slices, each naming the item shown there or null for a
 * gap. It sweeps sorted edge points: items are clipped to the window and their entry and exit
 * points are stored in a TreeMap. An ordered set of active indices then picks each interval's
 * owner. Neighbouring intervals with the same owner are merged, so the slices run from `from` to
 * `until` without gaps.
 */
package dev.valvitix.core.epg

import java.util.TreeMap
import java.util.TreeSet

object ProgrammeWindow {
    /**
     * A null value marks a stretch that no item covers.
     */
    data class Slice<T>(val value: T?, val from: Long, val until: Long)

    fun <T> slices(
        items: List<T>,
        from: Long,
        until: Long,
        start: (T) -> Long,
        end: (T) -> Long,
    ): List<Slice<T>> {
        require(from >= 0 && until > from) { "Invalid guide window" }
        val values = items.toList()
        val bounds = values.map { start(it) to end(it) }
        val edges = TreeMap<Long, MutableList<Change>>()
        edges.getOrPut(from) { mutableListOf() }
        edges.getOrPut(until) { mutableListOf() }

        bounds.forEachIndexed { index, (start, end) ->
            // Clip each item to the window and record where it enters and leaves.
            val clippedStart = maxOf(from, start)
            val clippedEnd = minOf(until, end)
            // Items with end not after start, or lying wholly outside the window, add no edges.
            if (end > start && clippedEnd > clippedStart) {
                edges.getOrPut(clippedStart) { mutableListOf() }.add(Change(index, true))
                edges.getOrPut(clippedEnd) { mutableListOf() }.add(Change(index, false))
            }
        }

        // Among overlapping items the latest start wins; ties go to the earlier item.
        val active = TreeSet<Int>(compareByDescending<Int> { bounds[it].first }.thenBy { it })
        val points = edges.keys.toList()
        val pieces = mutableListOf<Piece>()
        for (index in 0 until points.lastIndex) {
            val pointStart = points[index]
            // All changes at a point are applied before the owner is chosen, so an item ending
            // exactly where another begins never overlaps it.
            edges.getValue(pointStart).forEach { change ->
                if (change.entering) active.add(change.index) else active.remove(change.index)
            }
            val covering = active.firstOrNull()
            val pointEnd = points[index + 1]
            val previous = pieces.lastOrNull()
            // For example, with A at 0–60, B at 30–90 and window 0–120, this yields A 0–30, B
            // 30–90 and null 90–120.
            if (previous != null && previous.owner == covering) {
                pieces[pieces.lastIndex] = previous.copy(until = pointEnd)
            } else {
                pieces.add(Piece(covering, pointStart, pointEnd))
            }
        }
        return pieces.map { piece -> Slice(piece.owner?.let(values::get), piece.from, piece.until) }
    }
    private data class Piece(val owner: Int?, val from: Long, val until: Long)
    private data class Change(val index: Int, val entering: Boolean)
}
