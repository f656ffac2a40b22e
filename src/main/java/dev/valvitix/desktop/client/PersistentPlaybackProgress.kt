/*
 * Keeps per-title playback progress for movies and episodes on disk, one protected file per title,
 * named by an HMAC-SHA256 token over the source's scope fingerprint and the entry identity. The
 * 32-byte HMAC key is random, created on the first write and stored through the same
 * IdentityProtector. Every read, write and clear runs inside `locked`, which checks the directory
 * layout and holds both a JVM-wide monitor and a file lock. Writes re-check the caller's
 * authorization at each stage, build a fixed-size record and publish it by temp file and atomic
 * move, then bump a revision counter shared by all instances. Key, token and payload buffers are
 * zeroed once used.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.desktop.client.identity.IdentityProtector
import dev.valvitix.desktop.client.identity.WindowsUserDpapiProtector
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PersistentPlaybackProgress(
    root: Path,
    private val protector: IdentityProtector,
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Made absolute and normalized so the `toRealPath() == path` checks compare like with like.
     */
    private val root = root.toAbsolutePath().normalize()
    private val entries = this.root.resolve("entries")
    private val keyFile = this.root.resolve("progress-key.dpapi")
    /**
     * Set when the key file was published but its temp file could not be deleted; this instance's
     * later successful writes keep reporting it.
     */
    private var keyCleanupWarning = false

    /**
     * Shared by every instance in the JVM; it rises by one on each successful write or clear, so a
     * caller can compare values to detect a change.
     */
    fun currentRevision(): Long = processRevision.get()

    /**
     * The pattern matches the two-hex-character bucket names that recordPath creates, and the
     * callback bumps the revision with an overflow check.
     */
    fun clearAll(authorized: () -> Boolean): HistoryClearResult = locked {
        OpaqueHistoryCleanup.clear(entries, Regex("[0-9a-f]{2}"), authorized) {
            processRevision.updateAndGet { Math.addExact(it, 1L) }
        }
    }

    fun read(source: SavedCatalogSource, entry: PlaylistEntry): PlaybackProgress? {
        // Other kinds never have progress, so they return null without touching the disk.
        if (entry.kind !in setOf("movie", "episode")) return null
        return readIdentity(source, entry.identity())
    }

    internal fun readIdentity(source: SavedCatalogSource, identity: String): PlaybackProgress? {
        // Identity must be 64 lowercase hex characters; this check runs outside `locked`, so a
        // failure stays an IllegalArgumentException.
        require(Regex("[0-9a-f]{64}").matches(identity))
        return locked {
            // Without a key file nothing can have been written, but loadKey still fails if records
            // exist.
            var key = loadKey(create = false) ?: return@locked null
            try {
                val token = token(key, source, identity)
                try {
                    // A missing bucket directory means no record, and create=false keeps the read
                    // from adding one.
                    val file = recordPath(token, create = false) ?: return@locked null
                    if (!file.exists()) return@locked null
                    decodeProgress(readProtected(file, recordEnvelope), token)
                } finally {
                    token.fill(0)
                }
            } finally {
                key.fill(0)
            }
        }
    }

    fun write(
        source: SavedCatalogSource,
        entry: PlaylistEntry,
        positionMillis: Long,
        durationMillis: Long,
        completed: Boolean = false,
        checkAuthorized: () -> Boolean = { true },
    ): ProgressWriteResult {
        if (entry.kind !in setOf("movie", "episode") || durationMillis <= 0) {
            return ProgressWriteResult(false)
        }
        return try {
            // Checked again after taking the lock and before each disk step, so a revocation
            // during the wait stops the write before the file is replaced.
            requireAuthorized(checkAuthorized)
            locked {
                requireAuthorized(checkAuthorized)
                val key = loadKey(create = true, checkAuthorized = checkAuthorized)!!
                try {
                    val token = token(key, source, entry)
                    try {
                        requireAuthorized(checkAuthorized)
                        val file = recordPath(token, create = true)!!
                        // The old record is decoded only for validation, so a corrupt or foreign
                        // record makes the write fail instead of being silently overwritten.
                        if (file.exists()) decodeProgress(readProtected(file, recordEnvelope), token)
                        // For example, 130000 with a duration of 120000 becomes 120000, and -5
                        // becomes 0.
                        val clampedPosition = positionMillis.coerceIn(0, durationMillis)
                        // With a duration of 120000 the threshold is 114000, so a position of
                        // 115000 is stored as completed.
                        val progress = PlaybackProgress(
                            positionMillis = clampedPosition,
                            durationMillis = durationMillis,
                            completed = completed || clampedPosition >= threshold(durationMillis),
                            updatedAtMillis = clock(),
                        )
                        // decodeProgress rejects negative timestamps, so writing one would leave
                        // an unreadable record.
                        check(progress.updatedAtMillis >= 0)
                        // Layout: tag, 32-byte token, position, duration, one completed byte,
                        // timestamp, in ByteBuffer's default big-endian order.
                        val payload = ByteBuffer.allocate(recordTag.size + 32 + Long.SIZE_BYTES * 2 + 1 + Long.SIZE_BYTES)
                            .put(recordTag).put(token).putLong(progress.positionMillis)
                            .putLong(progress.durationMillis).put(if (progress.completed) 1.toByte() else 0.toByte())
                            .putLong(progress.updatedAtMillis).array()
                        try {
                            // Computed before publishing so an overflow aborts before the file
                            // changes; stored only after atomicWrite succeeds.
                            val revision = Math.addExact(processRevision.get(), 1L)
                            val cleanup = atomicWrite(file, payload, recordEnvelope, checkAuthorized)
                            processRevision.set(revision)
                            ProgressWriteResult(true, cleanup || keyCleanupWarning)
                        } finally {
                            payload.fill(0)
                        }
                    } finally {
                        token.fill(0)
                    }
                } finally {
                    key.fill(0)
                }
            }
        } catch (_: ProgressPublicationRevoked) {
            // Only revocation becomes a false result; other failures leave `locked` as
            // PlaybackProgressUnavailable.
            ProgressWriteResult(false)
        }
    }

    private fun loadKey(create: Boolean, checkAuthorized: () -> Boolean = { true }): ByteArray? {
        if (keyFile.exists()) {
            // The key file's plaintext must be exactly the key tag followed by 32 key bytes; the
            // caller receives a copy and must zero it.
            val plain = readProtected(keyFile, keyEnvelope)
            try {
                check(plain.size == keyTag.size + 32 && plain.copyOfRange(0, keyTag.size).contentEquals(keyTag))
                return plain.copyOfRange(keyTag.size, plain.size)
            } finally { plain.fill(0) }
        }
        // Without a key file, any existing records would be unreadable.
        Files.list(entries).use { check(!it.findAny().isPresent) }
        // The read path stops here, before any authorization check or key creation.
        if (!create) return null
        requireAuthorized(checkAuthorized)
        val key = ByteArray(32).also { random.nextBytes(it) }
        val payload = keyTag + key
        try {
            keyCleanupWarning = atomicWrite(keyFile, payload, keyEnvelope, checkAuthorized)
        } catch (failure: Throwable) {
            // On success the new key goes to the caller, who zeroes it; on failure it is zeroed
            // here.
            key.fill(0)
            throw failure
        } finally { payload.fill(0) }
        return key
    }

    private fun token(key: ByteArray, source: SavedCatalogSource, entry: PlaylistEntry): ByteArray =
        token(key, source, entry.identity())

    private fun token(key: ByteArray, source: SavedCatalogSource, identity: String): ByteArray {
        // HMAC-SHA256 of "fingerprint:identity" yields a 32-byte token, so the same title under
        // another source scope gets a different file.
        val input = "${source.scopeFingerprint()}:$identity".toByteArray(Charsets.US_ASCII)
        return try {
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key, "HmacSHA256")); doFinal(input)
            }
        } finally { input.fill(0) }
    }

    private fun recordPath(token: ByteArray, create: Boolean): Path? {
        // 64 lowercase hex characters; a token starting with 0x3f is stored as
        // entries/3f/3f….dpapi, spreading records over up to 256 buckets.
        val hex = token.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
        val bucket = entries.resolve(hex.substring(0, 2))
        if (!bucket.exists()) {
            if (!create) return null
            Files.createDirectory(bucket)
        }
        // The bucket must be a real directory whose real path equals its resolved path, so a
        // symbolic link here is rejected.
        check(Files.isDirectory(bucket, LinkOption.NOFOLLOW_LINKS) && bucket.toRealPath() == bucket)
        return bucket.resolve("$hex.dpapi")
    }

    private fun decodeProgress(plain: ByteArray, token: ByteArray): PlaybackProgress = try {
        check(plain.size == recordTag.size + 32 + Long.SIZE_BYTES * 2 + 1 + Long.SIZE_BYTES)
        val input = ByteBuffer.wrap(plain)
        val tag = ByteArray(recordTag.size).also { input.get(it) }
        check(tag.contentEquals(recordTag))
        val storedToken = ByteArray(32).also { input.get(it) }
        // The constant-time comparison ties the record to the file name it sits under, so a record
        // copied to another name fails to decode.
        try { check(MessageDigest.isEqual(storedToken, token)) } finally {
            storedToken.fill(0)
        }
        val position = input.long; val duration = input.long; val completed = input.get().toInt()
        val updated = input.long
        check(duration > 0 && position in 0..duration && completed in 0..1 && updated >= 0)
        // Mirrors write's rule: an uncompleted record whose position has reached the threshold is
        // treated as invalid.
        check(completed == 1 || position < threshold(duration))
        PlaybackProgress(position, duration, completed == 1, updated)
    } finally { plain.fill(0) }

    private fun readProtected(file: Path, envelope: ByteArray): ByteArray {
        check(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
        val size = Files.size(file)
        // Payloads are bounded to 65536 protected bytes, matching atomicWrite's limit, and an
        // envelope with nothing after it is rejected.
        check(size <= 65536 + envelope.size && size > envelope.size)
        val persisted = Files.readAllBytes(file)
        val cipher = try {
            // Comparing the read length with the earlier size catches a file that changed between
            // the two calls.
            check(persisted.size == size.toInt() && persisted.copyOfRange(0, envelope.size).contentEquals(envelope))
            persisted.copyOfRange(envelope.size, persisted.size)
        } finally { persisted.fill(0) }
        return try { protector.unprotect(cipher) } finally { cipher.fill(0) }
    }

    // Writes to a temporary file in the target directory, then moves it into place atomically.
    private fun atomicWrite(
        file: Path,
        payload: ByteArray,
        envelope: ByteArray,
        checkAuthorized: () -> Boolean,
    ): Boolean {
        requireAuthorized(checkAuthorized)
        val cipher = protector.protect(payload)
        var temp: Path? = null
        var publicationCommitted = false
        var primary: Throwable? = null
        var cleanupWarning = false
        try {
            try {
                // The same 65536 bound that readProtected enforces, so anything written here can
                // be read back.
                check(cipher.isNotEmpty() && cipher.size <= 65536)
                val persisted = envelope + cipher
                try {
                    requireAuthorized(checkAuthorized)
                    // The temp file is created beside the target so the later move stays on one
                    // file system and can be atomic.
                    temp = Files.createTempFile(file.parent, ".progress-", ".tmp")
                    FileChannel.open(temp, WRITE, TRUNCATE_EXISTING).use { channel ->
                        val buffer = ByteBuffer.wrap(persisted)
                        while (buffer.hasRemaining()) channel.write(buffer)
                        // Data and metadata are forced to disk before the rename, so the published
                        // name never points at unflushed content.
                        channel.force(true)
                    }
                    requireAuthorized(checkAuthorized)
                    Files.move(temp, file, ATOMIC_MOVE, REPLACE_EXISTING); publicationCommitted = true
                } finally { persisted.fill(0) }
            } catch (failure: Throwable) {
                primary = failure; throw failure
            }
        } finally {
            cipher.fill(0)
            if (temp != null) {
                // After a committed move a failed delete is only reported as a warning; before the
                // commit it is attached as suppressed to the failure being thrown.
                try { Files.deleteIfExists(temp) } catch (cleanupFailure: Exception) {
                    if (publicationCommitted) cleanupWarning = true
                    else (primary ?: throw PlaybackProgressUnavailable())
                        .addSuppressed(PlaybackProgressUnavailable())
                }
            }
        }
        return cleanupWarning
    }

    // Serializes access within the process and, through a file lock, across processes.
    private fun <T> locked(action: () -> T): T = synchronized(processLock) {
        // Every exception except revocation, and every LinkageError, becomes
        // PlaybackProgressUnavailable, so callers see one failure type.
        try {
            var ancestor = root
            // The nearest existing ancestor must be a real directory before any missing
            // directories are created beneath it.
            while (!ancestor.exists()) ancestor = ancestor.parent ?: throw PlaybackProgressUnavailable()
            check(Files.isDirectory(ancestor, LinkOption.NOFOLLOW_LINKS) && ancestor.toRealPath() == ancestor)
            Files.createDirectories(root)
            check(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) && root.toRealPath() == root)
            if (!entries.exists()) Files.createDirectory(entries)
            check(Files.isDirectory(entries, LinkOption.NOFOLLOW_LINKS) && entries.toRealPath() == entries)
            val lock = root.resolve("progress.lock")
            check(!Files.isSymbolicLink(lock))
            // FileChannel.lock throws OverlappingFileLockException when this JVM already holds the
            // lock, so the shared monitor has to serialize threads first.
            FileChannel.open(lock, CREATE, WRITE).use { it.lock().use { action() } }
        } catch (revoked: ProgressPublicationRevoked) { throw revoked }
        catch (failure: Exception) { throw PlaybackProgressUnavailable() }
        catch (failure: LinkageError) { throw PlaybackProgressUnavailable() }
    }

    /**
     * When the file system can confirm neither existence nor absence, such as on access denied,
     * this throws instead of guessing.
     */
    private fun Path.exists(): Boolean = when {
        Files.notExists(this, LinkOption.NOFOLLOW_LINKS) -> false
        Files.exists(this, LinkOption.NOFOLLOW_LINKS) -> true
        else -> error("Check failed.")
    }

    private fun requireAuthorized(checkAuthorized: () -> Boolean) {
        // The distinct exception lets `locked` pass revocation through so write can turn it into a
        // false result.
        if (!checkAuthorized()) throw ProgressPublicationRevoked()
    }

    /**
     * Leaves out the paths so logging an instance reveals nothing about where data lives.
     */
    override fun toString(): String = "PersistentPlaybackProgress(redacted)"

    companion object {
        /**
         * Kept in the companion so every instance in the JVM shares one monitor and one revision
         * counter.
         */
        private val processLock = Any()
        private val processRevision = AtomicLong()
        /**
         * Envelopes prefix the files on disk and tags prefix the plaintext, and key files and
         * records use different values so neither passes as the other.
         */
        private val keyEnvelope = byteArrayOf(71, 82, 78, 80, 75, 1)
        private val keyTag = byteArrayOf(71, 82, 78, 80, 75, 69, 89, 1)
        private val recordEnvelope = byteArrayOf(71, 82, 78, 80, 82, 1)
        private val recordTag = byteArrayOf(71, 82, 78, 80, 82, 79, 71, 1)

        // Positions within the last 5% of the duration count as completed.
        private fun threshold(duration: Long) = duration - duration / 20

        /**
         * Needs Windows and an absolute LOCALAPPDATA; any failure, including a missing os.name,
         * becomes PlaybackProgressUnavailable.
         */
        fun forWindowsUser(): PersistentPlaybackProgress = try {
            check(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
            val root = System.getenv("LOCALAPPDATA")?.let { Path.of(it) } ?: throw PlaybackProgressUnavailable()
            check(root.isAbsolute)
            PersistentPlaybackProgress(root.resolve("ValviTix/playback-progress"), WindowsUserDpapiProtector())
        } catch (failure: Exception) { throw PlaybackProgressUnavailable() }
    }
}
