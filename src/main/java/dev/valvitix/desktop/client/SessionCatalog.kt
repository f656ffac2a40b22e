package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import java.nio.file.Path

/** Skeleton: replaced by the real catalog. */
class SessionCatalog private constructor() : AutoCloseable {
    val count: Long get() = TODO()
    fun entry(index: Long): PlaylistEntry = TODO()
    fun favorite(index: Long): Boolean = TODO()
    fun toggleFavorite(index: Long, authorized: () -> Boolean = { true }): Unit = TODO()
    fun append(entry: PlaylistEntry): Unit = TODO()
    fun finish(): Unit = TODO()
    fun snapshot(): CatalogSnapshot = TODO()
    fun verifyPreparedSnapshot(snapshot: CatalogSnapshot): Unit = TODO()
    fun retainFilesOnClose(): Unit = TODO()
    override fun close(): Unit = TODO()

    companion object {
        fun createUnder(parent: Path): SessionCatalog = TODO()
        fun reopenPersistent(snapshot: CatalogSnapshot): SessionCatalog = TODO()
    }
}
