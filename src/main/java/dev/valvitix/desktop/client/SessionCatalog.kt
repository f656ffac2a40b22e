package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE_NEW
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * An append-only list of playlist rows on disk, with one favorite flag per row. Each row in
 * `entries.bin` is a 12-byte nonce and its AES-GCM ciphertext under the catalog's own key, bound to
 * its index; `offsets.bin` holds each row's end offset (8 bytes) and `favorites.bin` one flag byte
 * per row. Every member is thread-safe, failures surface as [CatalogFailure], and equality is
 * identity.
 */
class SessionCatalog private constructor(
    private val directory: Path,
    private val key: SecretKey,
    count: Long,
    // A catalog made by createUnder owns its directory and deletes it on close.
    private val owned: Boolean,
    vararg options: OpenOption,
) : AutoCloseable {
    private val lock = Any()
    private val channels = ArrayList<FileChannel>(3)
    private val entries get() = channels[0]
    private val offsets get() = channels[1]
    private val favorites get() = channels[2]
    private val aes = Cipher.getInstance("AES/GCM/NoPadding")
    private val random = SecureRandom()
    private var rows = count
    private var end = 0L
    private var closed = false
    private var retained = false

    init {
        try {
            files.forEach { channels += FileChannel.open(directory.resolve(it), *options) }
            if (count > 0) end = read(offsets, 8 * (count - 1), 8).long
        } catch (failure: Exception) {
            channels.forEach { channel -> try { channel.close() } catch (e: Exception) { failure.addSuppressed(e) } }
            throw failure
        }
    }

    val count: Long get() = synchronized(lock) { rows }

    fun entry(index: Long): PlaylistEntry = row(index) {
        val bounds = if (index == 0L) read(offsets, 0, 8) else read(offsets, 8 * (index - 1), 16)
        val start = if (index == 0L) 0L else bounds.long
        val sealed = read(entries, start, Math.toIntExact(bounds.long - start)).array()
        decode(cipher(Cipher.DECRYPT_MODE, index, sealed.copyOf(12)).doFinal(sealed, 12, sealed.size - 12))
    }

    fun favorite(index: Long): Boolean = row(index) { read(favorites, index, 1).get() != 0.toByte() }

    /** Flips the flag unless [authorized] says no just before the write. */
    fun toggleFavorite(index: Long, authorized: () -> Boolean = { true }): Unit = synchronized(lock) {
        val flag: Byte = if (favorite(index)) 0 else 1
        if (authorized()) io { write(favorites, index, byteArrayOf(flag)); favorites.force(false) }
    }

    fun append(entry: PlaylistEntry): Unit = io {
        check(rows < (1L shl 60) - 1)
        val nonce = ByteArray(12).also(random::nextBytes)
        val sealed = nonce + cipher(Cipher.ENCRYPT_MODE, rows, nonce).doFinal(encode(entry))
        try {
            write(entries, end, sealed)
            write(favorites, rows, byteArrayOf(0))
            write(offsets, 8 * rows, ByteBuffer.allocate(8).putLong(end + sealed.size).array())
        } catch (failure: Exception) {
            // Keeps offsets.bin and favorites.bin at the sizes of the rows already held.
            offsets.truncate(8 * rows)
            favorites.truncate(rows)
            throw failure
        }
        end += sealed.size
        rows++
    }

    /** Forces the files to storage. It may be repeated, and appending may go on afterwards. */
    fun finish(): Unit = io { channels.forEach { it.force(true) } }

    fun snapshot(): CatalogSnapshot = io { CatalogSnapshot(directory, key, rows) }

    /** Throws unless [snapshot] names this catalog's directory, row count and key. */
    fun verifyPreparedSnapshot(snapshot: CatalogSnapshot): Unit = io {
        val mine = key.encoded
        val theirs = snapshot.key.encoded
        try {
            if (snapshot.directory != directory || snapshot.count != rows || !MessageDigest.isEqual(mine, theirs)) throw CatalogFailure()
        } finally {
            mine.fill(0)
            theirs.fill(0)
        }
    }

    /** Keeps the files of a created catalog once it has been published. */
    fun retainFilesOnClose(): Unit = synchronized(lock) { retained = true }

    /** A created catalog deletes its files and directory unless retained; a reopened one never does. */
    override fun close(): Unit = synchronized(lock) {
        failures {
            if (!closed) {
                closed = true
                channels.forEach { it.close() }
            }
            if (owned && !retained) {
                files.forEach { Files.deleteIfExists(directory.resolve(it)) }
                Files.deleteIfExists(directory)
            }
        }
    }

    private fun <T> io(action: () -> T): T = synchronized(lock) {
        check(!closed)
        failures(action)
    }

    private fun <T> row(index: Long, action: () -> T): T = synchronized(lock) {
        require(index in 0 until rows)
        io(action)
    }

    private fun cipher(mode: Int, index: Long, nonce: ByteArray): Cipher = aes.apply {
        init(mode, key, GCMParameterSpec(128, nonce))
        updateAAD(ByteBuffer.allocate(8).putLong(index).array())
    }

    companion object {
        private val files = listOf("entries.bin", "offsets.bin", "favorites.bin")

        /** Makes `parent/catalog-<uuid>` with empty files and a fresh 256-bit key. */
        fun createUnder(parent: Path): SessionCatalog = failures {
            val directory = Files.createDirectory(parent.resolve("catalog-${UUID.randomUUID()}"))
            try {
                val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
                SessionCatalog(directory, key, 0, true, CREATE_NEW, READ, WRITE)
            } catch (failure: Exception) {
                files.forEach { Files.deleteIfExists(directory.resolve(it)) }
                Files.delete(directory)
                throw failure
            }
        }

        /** Opens a published catalog; its close leaves the files in place. */
        fun reopenPersistent(snapshot: CatalogSnapshot): SessionCatalog = failures {
            val count = snapshot.count
            check(count in 0 until (1L shl 60))
            check(Files.size(snapshot.directory.resolve("offsets.bin")) == 8 * count)
            check(Files.size(snapshot.directory.resolve("favorites.bin")) == count)
            SessionCatalog(snapshot.directory, snapshot.key, count, false, READ, WRITE)
        }

        private fun <T> failures(action: () -> T): T = try {
            action()
        } catch (failure: CatalogFailure) {
            throw failure
        } catch (_: Exception) {
            throw CatalogFailure()
        }

        private fun read(channel: FileChannel, position: Long, size: Int): ByteBuffer {
            val buffer = ByteBuffer.allocate(size)
            while (buffer.hasRemaining()) if (channel.read(buffer, position + buffer.position()) < 0) throw EOFException()
            return buffer.flip()
        }

        private fun write(channel: FileChannel, position: Long, bytes: ByteArray) {
            val buffer = ByteBuffer.wrap(bytes)
            while (buffer.hasRemaining()) channel.write(buffer, position + buffer.position())
        }

        private fun encode(entry: PlaylistEntry): ByteArray {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { out ->
                with(entry) { listOf(name, group, url, kind, externalId, icon, parent, scope, parentName, epgId, catchupTemplate) }.forEach { text ->
                    // writeUTF takes at most 65,535 bytes, and a char needs at most three; it keeps
                    // any char, unpaired surrogates included.
                    val parts = text.chunked(21_845)
                    out.writeInt(parts.size)
                    parts.forEach(out::writeUTF)
                }
                listOf(entry.season, entry.episode, entry.catchupDays).forEach(out::writeInt)
                out.writeBoolean(entry.adult)
                out.writeBoolean(entry.categoryRank != null)
                entry.categoryRank?.let(out::writeInt)
            }
            return bytes.toByteArray()
        }

        private fun decode(plain: ByteArray): PlaylistEntry = DataInputStream(ByteArrayInputStream(plain)).use { input ->
            val text = List(11) { buildString { repeat(input.readInt()) { append(input.readUTF()) } } }
            val (season, episode, catchupDays) = List(3) { input.readInt() }
            val adult = input.readBoolean()
            val categoryRank = if (input.readBoolean()) input.readInt() else null
            check(input.available() == 0)
            PlaylistEntry(
                text[0], text[1], text[2], text[3], text[4], text[5], text[6], season, episode,
                text[7], text[8], text[9], catchupDays, text[10], adult, categoryRank,
            )
        }
    }
}
