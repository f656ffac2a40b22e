package dev.valvitix.core.sources

import java.io.BufferedReader

/**
 * Parses playlist text one entry at a time, passing each entry to [emit].
 */
interface StreamingPlaylistParser {
    /**
     * Entries go to emit one by one; only the counts are returned.
     */
    fun parse(reader: BufferedReader, baseUrl: String? = null, checkCancelled: () -> Unit = {}, emit: (PlaylistEntry) -> Unit): PlaylistParseResult
}
