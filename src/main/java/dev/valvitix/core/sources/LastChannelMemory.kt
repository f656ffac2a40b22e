package dev.valvitix.core.sources

/**
 * Conventional TV “last channel” memory for one open channel world.
 *
 * The key is the channel table generation, not merely the list id, so an identifier
 * from a prior generation is never replayed.
 */
class LastChannelMemory {
    private var generation: String? = null
    private var current: Long? = null
    private var previous: Long? = null

    @Synchronized
    fun visit(generation: String, id: Long) {
        // Ids of zero or less are ignored.
        if (id <= 0L) return
        // A new generation drops previous, so an id from an older table is never returned.
        if (this.generation != generation) {
            this.generation = generation
            current = id
            previous = null
        } else if (current != id) {
            previous = current
            current = id
        }
    }

    @Synchronized
    fun lastBefore(generation: String, currentId: Long): Long? {
        // currentId is recorded first. For example, visit 5, then lastBefore(g, 7) returns 5.
        visit(generation, currentId)
        return previous?.takeIf { this.generation == generation && current == currentId }
    }

    @Synchronized
    fun clear() {
        generation = null
        current = null
        previous = null
    }
}
