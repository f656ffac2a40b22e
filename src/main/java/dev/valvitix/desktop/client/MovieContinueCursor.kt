/*
 * Marks where a page of one MovieContinuationIndex starts, with the query and favorites filter it
 * was made for; page rejects it for any other index or filter.
 */
package dev.valvitix.desktop.client

class MovieContinueCursor private constructor(
    private val owner: MovieContinuationIndex,
    internal val ordinal: Long,
    internal val query: String,
    internal val favorites: Boolean,
) {
    internal fun belongsTo(index: MovieContinuationIndex): Boolean = owner === index
    override fun toString(): String = "MovieContinueCursor([redacted])"

    companion object {
        internal fun create(owner: MovieContinuationIndex, ordinal: Long, query: String, favorites: Boolean) =
            MovieContinueCursor(owner, ordinal, query, favorites)
    }
}
