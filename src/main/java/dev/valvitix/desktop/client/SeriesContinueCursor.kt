/*
 * Carries a continuation position and the query and favourites filter it was made for, tied to the
 * index that issued it.
 */
package dev.valvitix.desktop.client

class SeriesContinueCursor private constructor(
    private val owner: SeriesContinuationIndex,
    internal val ordinal: Long,
    internal val query: String,
    internal val favorites: Boolean,
) {
    /**
     * Compares by reference, so a cursor from any other index instance is rejected, even an equal
     * one.
     */
    internal fun belongsTo(index: SeriesContinuationIndex): Boolean = owner === index

    override fun toString(): String = "SeriesContinueCursor([redacted])"

    companion object {
        internal fun create(
            owner: SeriesContinuationIndex,
            ordinal: Long,
            query: String,
            favorites: Boolean,
        ): SeriesContinueCursor = SeriesContinueCursor(owner, ordinal, query, favorites)
    }
}
