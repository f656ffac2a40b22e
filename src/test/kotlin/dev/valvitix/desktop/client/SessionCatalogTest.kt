package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import java.nio.file.Files
import java.nio.file.Path
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SessionCatalogTest {
    @TempDir
    lateinit var temp: Path

    private val full = PlaylistEntry(
        "Canal Uno", "Noticias", "http://example.test/1.ts", "episode", "41", "http://example.test/i.png",
        "7", 2, 5, "ab12", "Serie", "uno.es", 3, "{utc}", true, 0,
    )
    private val plain = PlaylistEntry("Dos \uD800", "", "http://example.test/2.ts", categoryRank = null)

    @Test
    fun `rows round-trip every field, encrypted, in exactly three files`() {
        SessionCatalog.createUnder(temp).use { catalog ->
            catalog.append(full)
            catalog.append(plain)
            val directory = catalog.snapshot().directory
            assertTrue(directory.name.matches(Regex("catalog-[A-Za-z0-9-]+")))
            assertEquals(setOf("entries.bin", "offsets.bin", "favorites.bin"), directory.listDirectoryEntries().map { it.name }.toSet())
            assertEquals(16, Files.size(directory.resolve("offsets.bin")))
            assertEquals(2, Files.size(directory.resolve("favorites.bin")))
            assertFalse(String(Files.readAllBytes(directory.resolve("entries.bin")), Charsets.ISO_8859_1).contains("Canal Uno"))
            catalog.finish()
            catalog.append(full.copy(categoryRank = 9))
            assertEquals(3, catalog.count)
            assertEquals(listOf(full, plain, full.copy(categoryRank = 9)), (0L until 3).map(catalog::entry))
        }
    }

    @Test
    fun `favorites survive a snapshot and reopen, and the snapshot is verified`() {
        val catalog = SessionCatalog.createUnder(temp)
        catalog.append(full)
        catalog.append(plain)
        catalog.toggleFavorite(1)
        catalog.toggleFavorite(0) { false }
        assertEquals(listOf(false, true), listOf(catalog.favorite(0), catalog.favorite(1)))
        val snapshot = catalog.snapshot()
        catalog.verifyPreparedSnapshot(snapshot)
        assertFailsWith<CatalogFailure> { catalog.verifyPreparedSnapshot(CatalogSnapshot(snapshot.directory, snapshot.key, 1)) }
        val otherKey = SecretKeySpec(ByteArray(32), "AES")
        assertFailsWith<CatalogFailure> { catalog.verifyPreparedSnapshot(CatalogSnapshot(snapshot.directory, otherKey, 2)) }
        catalog.retainFilesOnClose()
        catalog.close()

        SessionCatalog.reopenPersistent(snapshot).use { reopened ->
            assertEquals(listOf(full, plain), (0L until 2).map(reopened::entry))
            reopened.toggleFavorite(1)
            assertFalse(reopened.favorite(1))
        }
        SessionCatalog.reopenPersistent(CatalogSnapshot(snapshot.directory, otherKey, 2)).use { wrong ->
            assertFailsWith<CatalogFailure> { wrong.entry(0) }
        }
        // Neither close of a reopened catalog removed anything.
        assertContentEquals(byteArrayOf(0, 0), Files.readAllBytes(snapshot.directory.resolve("favorites.bin")))
    }

    @Test
    fun `closing a created catalog deletes its directory unless retained`() {
        val dropped = SessionCatalog.createUnder(temp).apply { append(plain) }
        dropped.close()
        assertEquals(emptyList(), temp.listDirectoryEntries())
        val kept = SessionCatalog.createUnder(temp).apply { append(plain); retainFilesOnClose() }
        kept.close()
        assertEquals(3, temp.listDirectoryEntries().single().listDirectoryEntries().size)
    }
}
