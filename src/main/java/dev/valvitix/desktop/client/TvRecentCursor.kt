/*
 * Opaque position in a TvRecentsIndex: an ordinal plus the query and favorites filter it came
 * with, matched to its owner by identity, with toString hiding every field.
 */
package dev.valvitix.desktop.client

class TvRecentCursor private constructor(
    private val owner: TvRecentsIndex,
    internal val ordinal: Long,
    internal val query: String,
    internal val favorites: Boolean,
) {
    fun belongsTo(index: TvRecentsIndex): Boolean = owner === index

    override fun toString(): String = "TvRecentCursor([redacted])"

    companion object {
        fun create(
            owner: TvRecentsIndex,
            ordinal: Long,
            query: String,
            favorites: Boolean,
        ): TvRecentCursor = TvRecentCursor(owner, ordinal, query, favorites)
    }
}
