/*
 * Pairs a saved list's id and name with its catalog source and repository root, and derives the
 * list format from the source kind.
 */
package dev.valvitix.desktop.client

import java.nio.file.Path

data class SavedListRecord(
    val id: String,
    val name: String,
    val source: SavedCatalogSource,
    val repositoryRoot: Path,
    val legacy: Boolean = false,
) {
    /**
     * Any kind other than xtream or m3u maps to FILE, and SavedCatalogSource allows only file
     * otherwise.
     */
    val format: SavedListFormat get() = when (source.kind) {
        "xtream" -> SavedListFormat.XTREAM
        "m3u" -> SavedListFormat.M3U
        else -> SavedListFormat.FILE
    }
    override fun toString(): String = "SavedListRecord([redacted])"
}
