package dev.valvitix.desktop.client

/** Moves one channel among the rows shown, leaving every other row in its place. */
internal object ChannelOrdering {
    enum class Move { UP, DOWN, FIRST, LAST }

    /**
     * Returns the same list instance when nothing moves: the key is unknown or hidden, or the row
     * already stands at that end of the shown rows.
     */
    fun move(entries: List<OrderEntry>, key: String, op: Move, shown: (OrderEntry) -> Boolean): List<OrderEntry> {
        val slots = entries.indices.filter { shown(entries[it]) }
        val at = slots.indexOfFirst { entries[it].key == key }
        if (at < 0) return entries
        val target = when (op) {
            Move.UP -> at - 1
            Move.DOWN -> at + 1
            Move.FIRST -> 0
            Move.LAST -> slots.size - 1
        }
        if (target !in slots.indices || target == at) return entries
        // The shown rows are reordered among their own slots; hidden rows keep their indexes.
        val order = slots.map { entries[it] }.toMutableList()
        order.add(target, order.removeAt(at))
        val result = entries.toMutableList()
        slots.forEachIndexed { index, slot -> result[slot] = order[index] }
        return result
    }
}
