/*
 * Keeps an encrypted programme guide on disk and serves it one page at a time per channel. update
 * streams programmes into a fresh generation directory under a new random 32-byte key, writing one
 * append-only file per channel named by an HMAC of the channel. It then seals each file with an
 * encrypted footer, decrypts everything again to verify the count, and atomically replaces the
 * protector-sealed pointer that names the live generation with its key, scope, address and count.
 * configuration and page read only through that pointer, so a reader finds either the old
 * generation or the new one. Disk access runs under the instance monitor and a cross-process file
 * lock, and any escaping failure other than cancellation surfaces as GuideUnavailable.
 */
package dev.valvitix.desktop.client.epg

import dev.valvitix.core.epg.Programme
import dev.valvitix.core.sources.NetworkSource
import dev.valvitix.desktop.client.identity.IdentityProtector
import dev.valvitix.desktop.client.identity.WindowsUserDpapiProtector
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.PriorityQueue
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps no guide data in memory between calls: everything is read back from root on each call, and
 * keys taken from a manifest are zeroed once the call is done with them.
 */
internal class PersistentGuideStore(
    root: Path,
    private val protector: IdentityProtector,
) {
    /**
     * Made absolute and normalized because checkedDirectory and checkedRecord compare each path
     * with its real path; if root passes through a link, every check below it fails.
     */
    private val root = root.toAbsolutePath().normalize()
    private val generations = this.root.resolve("generations")
    /**
     * Holds the protector-sealed manifest naming the live generation; replacing this one file is
     * what publishes a new guide.
     */
    private val pointer = this.root.resolve("current.dpapi")
    private val random = SecureRandom()
    /**
     * Sorts by start, then end, then the record's position in its channel file, so two programmes
     * with equal times still have a strict order that a cursor can resume from.
     */
    private val order = compareBy<Indexed>({ it.item.start }, { it.item.end })
        .thenBy { it.ordinal }

    /**
     * Returns the stored address only for the scope that wrote the current guide; with no root, no
     * pointer or a different scope it returns null.
     */
    @Synchronized
    fun configuration(scope: String): String? = safe {
        if (!knownExists(root)) return@safe null
        locked {
            val manifest = readManifest() ?: return@locked null
            try {
                if (manifest.scope == scope) manifest.address else null
            } finally {
                // The key is not needed here, so it is zeroed before returning.
                manifest.key.fill(0)
            }
        }
    }

    /**
     * Writes a complete new generation before publishing anything. read must pass every programme
     * to its callback and return how many it passed, and commitGuard receives the final pointer
     * move and must run it for the update to count. Returns the published count and whether
     * cleanup failed after the commit.
     */
    @Synchronized
    fun update(
        scope: String,
        address: String,
        read: ((Programme) -> Unit) -> Long,
        checkCancelled: () -> Unit,
        commitGuard: (() -> Unit) -> Unit = { it() },
    ): GuideUpdateResult = safe {
        // Scope must be 64 lowercase hex characters, the same rule readManifest enforces when it
        // reloads the manifest.
        check(Regex("[0-9a-f]{64}").matches(scope))
        NetworkSource("m3u", address).validate()
        // This byte limit matches the 32,768-byte cap that readManifest applies when it decodes
        // the address.
        check(address.toByteArray().size <= 32_768)
        // The pointer digest is taken now and compared again at publish time, so if another
        // process publishes a guide in between, this update fails instead of overwriting it.
        val (originalPointer, previous) = locked {
            val manifest = readManifest()
            pointerDigest() to manifest
        }
        val generation = UUID.randomUUID().toString()
        // Each generation gets its own key, so both channel tokens and ciphertexts differ between
        // generations.
        val key = ByteArray(32).also(random::nextBytes)
        val directory = generations.resolve(generation)
        val handles = HandleCache()
        var candidate: Path? = null
        var owned = false
        var committed = false
        var cleanupWarning = false
        var published = 0L
        var primary: Throwable? = null
        try {
            Files.createDirectory(directory)
            owned = true
            checkedDirectory(directory)
            var count = 0L
            val actual = read { programme ->
                checkCancelled()
                val token = channelToken(key, programme.channel)
                val data = recordPath(directory, token)
                if (knownExists(data)) checkedRecord(data)
                // A file evicted from the cache is reopened here with a non-empty header, so only
                // a brand-new file gets the initial header of count 0 and data end 16.
                val channel = handles[token] ?: RandomAccessFile(data.toFile(), "rw").apply {
                    if (length() == 0L) {
                        writeLong(0)
                        writeLong(16)
                    }
                    handles[token] = this
                    // Keep at most 16 record files open; close the least recently used one.
                    if (handles.size > 16) {
                        // Access order puts the least recently used handle first; the handle just
                        // inserted is last, so it is never the one closed.
                        val oldest = handles.entries.iterator().next()
                        oldest.value.close()
                        handles.remove(oldest.key)
                    }
                }
                channel.seek(0)
                val recordCount = channel.readLong()
                val dataEnd = channel.readLong()
                // The header must describe exactly the file length, because records are appended
                // at dataEnd and nothing may follow them yet.
                check(recordCount >= 0 && dataEnd == channel.length())
                channel.seek(dataEnd)
                val plain = encodeProgramme(programme)
                val encrypted = try {
                    // The associated data binds each record to its generation, channel token and
                    // ordinal, so a record moved to another position or another file fails to
                    // decrypt in walk.
                    encrypt(key, generation, "$token:$recordCount", plain)
                } finally {
                    plain.fill(0)
                }
                try {
                    channel.writeInt(encrypted.size)
                    channel.write(encrypted)
                } finally {
                    encrypted.fill(0)
                }
                // The header is rewritten only after the record is fully appended. For a first
                // record of 100 encrypted bytes, dataEnd moves from 16 to 16 + 4 + 100 = 120 and
                // the count moves from 0 to 1.
                val nextEnd = channel.filePointer
                channel.seek(0)
                channel.writeLong(Math.addExact(recordCount, 1L))
                channel.writeLong(nextEnd)
                count = Math.addExact(count, 1L)
            }
            // An empty feed, or a read that reports a total different from what it delivered,
            // aborts the update.
            check(actual > 0 && count == actual)
            // Every handle is closed before footers are written, because the footer pass reopens
            // each file by itself.
            handles.values.forEach(RandomAccessFile::close)
            handles.clear()
            // Each file gets an encrypted footer repeating its count and data end, appended at
            // dataEnd and synced; later footer checks require the file to end exactly there.
            Files.list(directory).use { entries ->
                entries.forEach {
                    checkCancelled()
                    checkedRecord(it)
                    val token = it.fileName.toString().removeSuffix(".epg")
                    RandomAccessFile(it.toFile(), "rw").use { channel ->
                        val recordCount = channel.readLong()
                        val dataEnd = channel.readLong()
                        // count > 0 holds for every file here, because a file is only created when
                        // a programme for its channel arrives.
                        check(recordCount > 0 && dataEnd == channel.length())
                        val footer = ByteBuffer.allocate(16).putLong(recordCount).putLong(dataEnd)
                            .array()
                        val encrypted = try {
                            encrypt(key, generation, "$token:footer", footer)
                        } finally {
                            footer.fill(0)
                        }
                        try {
                            channel.seek(dataEnd)
                            channel.writeInt(encrypted.size)
                            channel.write(encrypted)
                            channel.fd.sync()
                        } finally {
                            encrypted.fill(0)
                        }
                    }
                }
            }
            val staging = Manifest(generation, scope, address, key, actual)
            // Decrypts every record of the new generation again with the manifest about to be
            // published, and the total must equal the written count before anything is published.
            var walked = 0L
            Files.list(directory).use { entries ->
                entries.forEach {
                    walked = Math.addExact(walked, walk(staging, it, checkCancelled) {})
                }
            }
            check(walked == actual)
            checkCancelled()
            val encodedManifest = encodeManifest(Manifest(generation, scope, address, key, actual))
            val encryptedPointer = try {
                // The pointer is sealed outside the lock; only the compare, the temporary write
                // and the move below run while holding it.
                protector.protect(encodedManifest)
            } finally {
                encodedManifest.fill(0)
            }
            try {
                locked {
                    checkCancelled()
                    // Publish only if the pointer is unchanged since this update started.
                    check(MessageDigest.isEqual(originalPointer, pointerDigest()))
                    // The temporary file sits in root next to the pointer, so the atomic move
                    // stays on one file system.
                    candidate = Files.createTempFile(this.root, "guide-", ".tmp")
                    FileChannel.open(candidate, StandardOpenOption.WRITE).use { file ->
                        val buffer = ByteBuffer.wrap(encryptedPointer)
                        while (buffer.hasRemaining()) {
                            file.write(buffer)
                        }
                        // Flushed to disk before the move, so the published pointer never names
                        // contents that were not written.
                        file.force(true)
                    }
                    // The digest is checked a second time in case commitGuard delays the move. If
                    // the guard returns without running the block, nothing was moved and the
                    // update ends as cancelled.
                    commitGuard {
                        checkCancelled()
                        check(MessageDigest.isEqual(originalPointer, pointerDigest()))
                        Files.move(
                            candidate,
                            pointer,
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                        committed = true
                        published = actual
                    }
                    if (!committed) throw CancellationException()
                }
            } finally {
                encryptedPointer.fill(0)
            }
            published = actual
            // Before the old generation is deleted, the live pointer must still name the new
            // generation, and the old directory must lie directly under generations and decrypt to
            // exactly its recorded count. Any failure here only sets cleanupWarning.
            previous?.let {
                try {
                    locked {
                        val current = readManifest() ?: throw GuideUnavailable()
                        try {
                            check(current.generation == generation)
                        } finally {
                            current.key.fill(0)
                        }
                        val old = generations.resolve(it.generation)
                        checkedDirectory(old)
                        check(old.parent == generations)
                        var oldWalked = 0L
                        Files.list(old).use { entries ->
                            entries.forEach { path ->
                                oldWalked = Math.addExact(
                                    oldWalked,
                                    walk(it, path, checkCancelled) {},
                                )
                            }
                        }
                        check(oldWalked == it.count)
                        checkCancelled()
                        discardOwned(old)
                    }
                } catch (e: Exception) {
                    cleanupWarning = true
                }
            }
        } catch (failure: Throwable) {
            primary = failure
            // After the commit the new guide is live, so a later Exception or LinkageError is
            // reported as a cleanup warning instead of failing the update; other throwables, and
            // any failure before the commit, propagate.
            if (committed && (failure is Exception || failure is LinkageError)) {
                cleanupWarning = true
            } else {
                throw failure
            }
        } finally {
            // Runs on every exit. It closes leftover handles, zeroes both keys and the digest,
            // removes the temporary pointer if the move did not consume it, and deletes the new
            // generation if it was created but never published.
            var cleanupFailed = false
            handles.values.forEach {
                try {
                    it.close()
                } catch (e: Exception) {
                    cleanupFailed = true
                }
            }
            key.fill(0)
            previous?.key?.fill(0)
            originalPointer.fill(0)
            candidate?.let {
                try {
                    Files.deleteIfExists(it)
                } catch (e: Exception) {
                    cleanupFailed = true
                }
            }
            if (!committed && owned) {
                try {
                    discardOwned(directory)
                } catch (e: Exception) {
                    cleanupFailed = true
                }
            }
            if (cleanupFailed) {
                if (committed) {
                    cleanupWarning = true
                } else {
                    // Before the commit, a cleanup failure is attached to the primary failure as a
                    // suppressed exception.
                    primary?.addSuppressed(GuideUnavailable()) ?: throw GuideUnavailable()
                }
            }
        }
        GuideUpdateResult(published, cleanupWarning)
    }

    /**
     * Returns at most 50 programmes of one channel that end after from, in order and strictly
     * after cursor, plus a cursor for the next page when more remain. A cursor is valid only for
     * the generation that issued it.
     */
    @Synchronized
    fun page(
        scope: String,
        channel: String,
        from: Long,
        cursor: GuideCursor? = null,
        checkCancelled: () -> Unit = {},
    ): GuidePage = safe {
        if (!knownExists(root)) return@safe GuidePage(emptyList(), null)
        locked {
            val manifest = readManifest() ?: return@locked GuidePage(emptyList(), null)
            try {
            if (manifest.scope != scope) return@locked GuidePage(emptyList(), null)
            if (cursor != null && cursor.generation != manifest.generation) {
                throw GuideUnavailable()
            }
            val directory = generations.resolve(manifest.generation)
            checkedDirectory(directory)
            val token = channelToken(manifest.key, channel)
            val data = recordPath(directory, token)
            // A channel with no file gets an empty page, but only after the other files'
            // authenticated footer counts add up to the manifest count, so a deleted channel file
            // is not taken for an empty channel.
            if (!knownExists(data)) {
                var walked = 0L
                Files.list(directory).use { entries ->
                    entries.forEach {
                        checkCancelled()
                        checkedRecord(it)
                        val storedToken = it.fileName.toString().removeSuffix(".epg")
                        walked = Math.addExact(
                            walked,
                            RandomAccessFile(it.toFile(), "r").use { channelFile ->
                                footer(manifest, channelFile, storedToken).first
                            },
                        )
                    }
                }
                check(walked == manifest.count)
                return@locked GuidePage(emptyList(), null)
            }
            checkedRecord(data)
            // A max-heap on order that keeps the 51 smallest matches: once the heap exceeds 51,
            // polling drops the largest. The 51st item only signals that another page exists.
            val best = PriorityQueue(51, order.reversed())
            walk(manifest, data, checkCancelled) { indexed ->
                check(indexed.item.channel == channel)
                // Uses the same comparison as order, so only items strictly after the cursor's key
                // pass.
                val afterCursor = cursor == null || when {
                    indexed.item.start != cursor.start ->
                        indexed.item.start > cursor.start
                    indexed.item.end != cursor.end -> indexed.item.end > cursor.end
                    else -> indexed.ordinal > cursor.ordinal
                }
                if (indexed.item.end > from && afterCursor) {
                    best += indexed
                    if (best.size > 51) best.poll()
                }
            }
            val sorted = best.sortedWith(order)
            // Example: with 120 matches, 51 are kept and 50 are returned, and the cursor holds the
            // 50th item's start, end and ordinal; the next call skips everything up to and
            // including that key.
            val visible = sorted.take(50)
            GuidePage(
                visible.map { it.item },
                if (sorted.size > 50) {
                    val last = visible.last()
                    GuideCursor(
                        manifest.generation,
                        last.item.start,
                        last.item.end,
                        last.ordinal,
                    )
                } else {
                    null
                },
            )
            } finally {
                manifest.key.fill(0)
            }
        }
    }

    /**
     * Keeps the storage path and the protector out of string output.
     */
    override fun toString(): String = "PersistentGuideStore([redacted])"

    /**
     * Decrypts one channel file in order and passes each programme with its ordinal to emit.
     * Returns the record count after checking it against the footer.
     */
    private fun walk(
        manifest: Manifest,
        file: Path,
        checkCancelled: () -> Unit,
        emit: (Indexed) -> Unit,
    ): Long {
        checkedRecord(file)
        val token = file.fileName.toString().removeSuffix(".epg")
        return RandomAccessFile(file.toFile(), "r").use { channel ->
            val (count, dataEnd) = footer(manifest, channel, token)
            // Records follow the 16-byte header holding the record count and the data end.
            channel.seek(16)
            var ordinal = 0L
            while (channel.filePointer < dataEnd) {
                checkCancelled()
                val size = channel.readInt()
                // 29 is the 12-byte nonce plus the 16-byte tag plus at least one byte of
                // plaintext; the record must also fit before dataEnd.
                check(size >= 29 && size <= MAX_RECORD && size <= dataEnd - channel.filePointer)
                val encrypted = ByteArray(size).also(channel::readFully)
                val plain = try {
                    decrypt(manifest.key, manifest.generation, "$token:$ordinal", encrypted)
                } finally {
                    encrypted.fill(0)
                }
                val programme = try {
                    decodeProgramme(plain)
                } finally {
                    plain.fill(0)
                }
                // The decrypted channel must hash to this file's token, so a record cannot belong
                // to a channel other than the one its file name gives.
                check(channelToken(manifest.key, programme.channel) == token)
                emit(Indexed(programme, ordinal))
                ordinal = Math.addExact(ordinal, 1L)
            }
            // Records must end exactly at dataEnd and number exactly count.
            check(channel.filePointer == dataEnd && ordinal == count)
            count
        }
    }

    /**
     * Checks a file's header against its encrypted footer and returns the header's count and data
     * end.
     */
    private fun footer(
        manifest: Manifest,
        channel: RandomAccessFile,
        token: String,
    ): Pair<Long, Long> {
        channel.seek(0)
        val count = channel.readLong()
        val dataEnd = channel.readLong()
        // The file must end right after the footer, which takes 4 bytes of size plus 44 bytes: the
        // 12-byte nonce, 16 bytes of plaintext and the 16-byte tag.
        check(
            count in 1..manifest.count &&
                dataEnd >= 16 &&
                channel.length() == Math.addExact(dataEnd, 48L),
        )
        // The encrypted footer repeats the header values and must match them.
        channel.seek(dataEnd)
        check(channel.readInt() == 16 + 28)
        val encrypted = ByteArray(44).also(channel::readFully)
        val plain = try {
            decrypt(manifest.key, manifest.generation, "$token:footer", encrypted)
        } finally {
            encrypted.fill(0)
        }
        try {
            check(plain.size == 16)
            val values = ByteBuffer.wrap(plain)
            check(values.long == count && values.long == dataEnd)
        } finally {
            plain.fill(0)
        }
        return count to dataEnd
    }

    /**
     * Returns null only when the pointer file does not exist; a pointer that is unreadable, too
     * large or malformed fails a check instead.
     */
    private fun readManifest(): Manifest? {
        if (!knownExists(pointer)) return null
        checkedRecord(pointer, pointer = true)
        val size = Files.size(pointer)
        check(size in 1L..65_536L)
        val encrypted = Files.readAllBytes(pointer)
        val plain = try {
            protector.unprotect(encrypted)
        } finally {
            encrypted.fill(0)
        }
        try {
            DataInputStream(ByteArrayInputStream(plain)).use { input ->
                check(input.readInt() == 0x47524531)
                val generation = input.string(64)
                // The generation must round-trip as a canonical UUID string, so it resolves to a
                // single directory directly under generations.
                check(UUID.fromString(generation).toString() == generation)
                val scope = input.string(64)
                check(Regex("[0-9a-f]{64}").matches(scope))
                val address = input.string(32768).also {
                    NetworkSource("m3u", it).validate()
                }
                val key = ByteArray(32).also(input::readFully)
                // On success the caller owns key; if parsing fails after this point, the key is
                // zeroed here.
                return try {
                    val count = input.readLong()
                    // No bytes may follow the count.
                    check(count > 0 && input.available() == 0)
                    Manifest(generation, scope, address, key, count)
                } catch (failure: Exception) {
                    key.fill(0)
                    throw failure
                }
            }
        } finally {
            plain.fill(0)
        }
    }

    /**
     * Layout: magic number, generation, scope, address, 32 raw key bytes, then the count, which is
     * the order readManifest reads back.
     */
    private fun encodeManifest(value: Manifest) = bytes {
        it.writeInt(0x47524531)
        it.string(value.generation)
        it.string(value.scope)
        it.string(value.address)
        it.write(value.key)
        it.writeLong(value.count)
    }

    private fun encodeProgramme(value: Programme) = bytes {
        // These limits count chars, and decodeProgramme's byte limits are four times larger. That
        // is enough because one UTF-16 char encodes to at most three UTF-8 bytes: 1,024 chars fit
        // in at most 3,072 of the 4,096 bytes allowed.
        check(
            value.channel.isNotBlank() &&
                value.channel.length <= 1024 &&
                value.title.isNotBlank() &&
                value.title.length <= 2048 &&
                value.description.length <= 32_768 &&
                value.end > value.start,
        )
        it.string(value.channel)
        it.writeLong(value.start)
        it.writeLong(value.end)
        it.string(value.title)
        it.string(value.description)
    }

    private fun decodeProgramme(plain: ByteArray): Programme =
        DataInputStream(ByteArrayInputStream(plain)).use { input ->
            val channel = input.string(4096)
            val start = input.readLong()
            val end = input.readLong()
            val title = input.string(8192)
            val description = input.string(131_072)
            check(
                channel.isNotBlank() &&
                    title.isNotBlank() &&
                    end > start &&
                    input.available() == 0,
            )
            Programme(channel, start, end, title, description)
        }

    /**
     * Serializes through a WipedBuffer and returns a copy; the buffer is zeroed even if write
     * throws.
     */
    private fun bytes(write: (DataOutputStream) -> Unit): ByteArray {
        val output = WipedBuffer()
        try {
            DataOutputStream(output).use(write)
            return output.toByteArray()
        } finally {
            output.wipe()
        }
    }

    private fun DataOutputStream.string(value: String) {
        val bytes = value.toByteArray()
        try {
            writeInt(bytes.size)
            write(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Reads a length-prefixed UTF-8 string of at most limit bytes. The length must fit in the
     * remaining input, and a strict decoder rejects malformed bytes instead of replacing them.
     */
    private fun DataInputStream.string(limit: Int): String {
        val size = readInt()
        check(size in 0..limit && size <= available())
        val bytes = ByteArray(size).also(::readFully)
        return try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * File names are the 64-character hex HMAC-SHA256 of the channel under the generation key, so
     * a directory listing does not show channel names.
     */
    private fun channelToken(key: ByteArray, channel: String): String {
        val value = channel.toByteArray()
        val digest = try {
            Mac.getInstance("HmacSHA256")
                .apply { init(SecretKeySpec(key, "HmacSHA256")) }
                .doFinal(value)
        } finally {
            value.fill(0)
        }
        return try {
            digest.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 255) }
        } finally {
            digest.fill(0)
        }
    }

    private fun encrypt(
        key: ByteArray,
        generation: String,
        location: String,
        plain: ByteArray,
    ): ByteArray {
        // A fresh random 12-byte nonce for each call is stored in front of the ciphertext, so the
        // output is 12 bytes longer than the GCM output, which itself adds a 16-byte tag.
        val nonce = ByteArray(12).also(random::nextBytes)
        val encrypted = cipher(Cipher.ENCRYPT_MODE, key, nonce, generation, location).doFinal(plain)
        return nonce + encrypted
    }

    private fun decrypt(
        key: ByteArray,
        generation: String,
        location: String,
        encrypted: ByteArray,
    ): ByteArray =
        cipher(
            Cipher.DECRYPT_MODE,
            key,
            encrypted.copyOfRange(0, 12),
            generation,
            location,
        ).doFinal(encrypted, 12, encrypted.size - 12)

    private fun cipher(
        mode: Int,
        key: ByteArray,
        nonce: ByteArray,
        generation: String,
        location: String,
    ): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD("$generation:$location".toByteArray(Charsets.US_ASCII))
        }

    /**
     * Returns a digest of the raw pointer bytes, or an empty array when there is no pointer. The
     * pointer is decrypted and parsed first, so a damaged pointer fails here instead of producing
     * a digest. The ?.let runs because fill returns Unit, which is non-null.
     */
    private fun pointerDigest(): ByteArray =
        readManifest()?.key?.fill(0)?.let {
            val encrypted = Files.readAllBytes(pointer)
            try {
                MessageDigest.getInstance("SHA-256").digest(encrypted)
            } finally {
                encrypted.fill(0)
            }
        } ?: ByteArray(0)

    private fun recordPath(directory: Path, token: String): Path {
        check(Regex("[0-9a-f]{64}").matches(token))
        return directory.resolve("$token.epg")
    }

    /**
     * Rejects links and any path whose real form differs from the given one.
     */
    private fun checkedDirectory(path: Path) {
        check(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && path.toRealPath() == path)
    }

    private fun checkedRecord(path: Path, pointer: Boolean = false) {
        check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && path.toRealPath() == path)
        // Only record files are held to the token naming rule; the pointer file is exempt.
        if (!pointer) check(Regex("[0-9a-f]{64}\\.epg").matches(path.fileName.toString()))
    }

    /**
     * Files.exists and Files.notExists can both be false when the status cannot be read, and that
     * case is treated as a failure instead of as absent.
     */
    private fun knownExists(path: Path): Boolean = when {
        Files.notExists(path, LinkOption.NOFOLLOW_LINKS) -> false
        Files.exists(path, LinkOption.NOFOLLOW_LINKS) -> true
        else -> throw IllegalStateException("Check failed.")
    }

    /**
     * Deletes a generation directory that must sit directly under generations and contain only
     * record files; a directory that is already gone is not an error.
     */
    private fun discardOwned(directory: Path) {
        if (!knownExists(directory)) return
        checkedDirectory(directory)
        check(directory.parent == generations)
        Files.list(directory).use { entries ->
            entries.forEach {
                checkedRecord(it)
                Files.delete(it)
            }
        }
        Files.delete(directory)
    }

    private fun <T> locked(action: () -> T): T {
        if (!knownExists(root)) Files.createDirectories(root)
        checkedDirectory(root)
        if (!knownExists(generations)) Files.createDirectory(generations)
        checkedDirectory(generations)
        val lock = root.resolve("guide.lock")
        if (knownExists(lock)) {
            check(
                Files.isRegularFile(lock, LinkOption.NOFOLLOW_LINKS) &&
                    lock.toRealPath() == lock,
            )
        }
        return FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            .use { file -> file.lock().use { action() } }
    }

    /**
     * CancellationException is an IllegalStateException, so it is rethrown before the general
     * Exception case. Every other Exception or LinkageError becomes GuideUnavailable without its
     * details.
     */
    private fun <T> safe(action: () -> T): T =
        try {
            action()
        } catch (failure: CancellationException) {
            throw failure
        } catch (e: Exception) {
            throw GuideUnavailable()
        } catch (e: LinkageError) {
            throw GuideUnavailable()
        }

    /**
     * A ByteArrayOutputStream that zeroes its old internal array each time growth replaces it, and
     * zeroes the final array in wipe, so serialized secrets do not linger in discarded buffers.
     */
    private class WipedBuffer : ByteArrayOutputStream() {
        override fun write(value: Int) {
            val previous = buf
            super.write(value)
            if (previous !== buf) previous.fill(0)
        }

        override fun write(value: ByteArray, offset: Int, length: Int) {
            val previous = buf
            super.write(value, offset, length)
            if (previous !== buf) previous.fill(0)
        }

        fun wipe() {
            buf.fill(0)
            reset()
        }
    }

    companion object {
        /**
         * The largest record size, in bytes, that walk accepts.
         */
        private const val MAX_RECORD = 262_144

        /**
         * Stores the guide under the current user's LOCALAPPDATA directory, which must be set and
         * absolute, and seals the pointer with the Windows user protector.
         */
        fun forWindowsUser(): PersistentGuideStore {
            val base = System.getenv("LOCALAPPDATA")
                ?.let { Path.of(it) }
                ?.takeIf(Path::isAbsolute)
                ?: throw GuideUnavailable()
            return PersistentGuideStore(
                base.resolve("ValviTix/guide"),
                WindowsUserDpapiProtector(),
            )
        }
    }
}
