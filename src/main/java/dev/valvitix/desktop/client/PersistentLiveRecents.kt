/*
 * Keeps a per-channel "last watched" day for live playlist entries, one protected file per
 * channel. A random 32-byte key, stored protected in recents-key.dpapi, is used for HMAC-SHA256
 * over the source scope fingerprint and the entry identity; the hex of that token names the record
 * file under entries/<first two hex>/. Every public operation runs inside locked, which checks the
 * directory chain, holds a process monitor and a file lock, and turns failures into
 * LiveRecentsUnavailable. A revision counter shared by all instances rises after each successful
 * write or clear, and key, token and plaintext buffers are zeroed in finally blocks.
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
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/**
 * The default clock divides Unix seconds by TvProfileDraft.RECENT_DAY_SECONDS, so records store a
 * count of whole periods rather than a raw time.
 */
class PersistentLiveRecents(
    root: Path,
    private val protector: IdentityProtector,
    private val clock: () -> Long = {
        val seconds = System.currentTimeMillis() / 1_000L
        seconds / TvProfileDraft.RECENT_DAY_SECONDS
    },
) {
    // Later checks compare each path with its toRealPath(), and that comparison only holds for an
    // absolute, normalized path without symlinks.
    private val root = root.toAbsolutePath().normalize()
    private val entries = this.root.resolve("entries")
    private val keyFile = this.root.resolve("recents-key.dpapi")
    // Set when creating the key leaves a temporary file behind. It is never reset, so every later
    // successful record on this instance reports a warning.
    private var keyCleanupWarning = false

    // The counter lives in the companion object, so all instances in the process read and advance
    // the same value.
    fun currentRevision(): Long = revision.get()

    // Bucket directories are exactly two lowercase hex characters. The callback raises the
    // revision with addExact, so an overflow throws, and locked reports that as
    // LiveRecentsUnavailable.
    fun clearAll(authorized: () -> Boolean): HistoryClearResult = locked {
        OpaqueHistoryCleanup.clear(entries, Regex("[0-9a-f]{2}"), authorized) {
            revision.updateAndGet { Math.addExact(it, 1L) }
        }
    }

    // Returns null for non-live entries without touching disk, and also when no key or no record
    // exists. A record that fails to decode throws rather than returning null.
    fun read(source: SavedCatalogSource, entry: PlaylistEntry): Long? {
        if (entry.kind != "live") return null
        return locked {
            // With create = false, a missing key still verifies that entries is empty before null
            // is returned.
            val key = loadKey(create = false) ?: return@locked null
            try {
                val token = token(key, source, entry)
                try {
                    val file = recordPath(token, create = false) ?: return@locked null
                    if (!file.exists()) return@locked null
                    decode(
                        bytes = readProtected(file, RECORD_ENVELOPE),
                        expectedToken = token,
                        source = source,
                        entry = entry,
                    )
                } finally {
                    token.fill(0)
                }
            } finally {
                key.fill(0)
            }
        }
    }

    fun record(
        source: SavedCatalogSource,
        entry: PlaylistEntry,
        authorized: () -> Boolean,
    ): LiveRecentWrite {
        if (entry.kind != "live") return LiveRecentWrite(saved = false)
        return try {
            locked {
                guard(authorized)
                // create = true either returns a key or throws, so the result is never null here.
                val key = loadKey(create = true, authorized = authorized)!!
                try {
                    val token = token(key, source, entry)
                    try {
                        val file = recordPath(token, create = true)!!
                        // An existing record must still decode before it is replaced.
                        if (file.exists()) {
                            // The decoded value is discarded. A corrupt or mismatched record
                            // throws here, which aborts the write instead of overwriting the
                            // record.
                            decode(readProtected(file, RECORD_ENVELOPE), token, source, entry)
                        }
                        val now = clock()
                        check(now >= 0L)
                        // The new revision is computed before the write, so an overflow fails
                        // before any file changes. It is published only after the move has
                        // succeeded.
                        val nextRevision = Math.addExact(revision.get(), 1L)
                        // Decode accepts a fingerprint and an identity of 64 ASCII characters
                        // each, giving 18 + 32 + 64 + 64 + 8 = 186 bytes in total.
                        val record = RECORD_TAG + token +
                            source.scopeFingerprint().toByteArray(Charsets.US_ASCII) +
                            entry.identity().toByteArray(Charsets.US_ASCII) +
                            ByteBuffer.allocate(Long.SIZE_BYTES).putLong(now).array()
                        val cleanupWarning = try {
                            atomicWrite(file, record, RECORD_ENVELOPE, authorized)
                        } finally {
                            record.fill(0)
                        }
                        revision.set(nextRevision)
                        LiveRecentWrite(saved = true, cleanupWarning = cleanupWarning || keyCleanupWarning)
                    } finally {
                        token.fill(0)
                    }
                } finally {
                    key.fill(0)
                }
            }
        } catch (cancelled: CancellationException) {
            // A failed guard check anywhere in the write, including inside locked, ends here.
            // Every guard runs before the record's move, so the record file is left as it was.
            LiveRecentWrite(saved = false)
        }
    }

    // Record layout: tag, HMAC token, scope fingerprint, entry identity, timestamp.
    private fun decode(
        bytes: ByteArray,
        expectedToken: ByteArray,
        source: SavedCatalogSource,
        entry: PlaylistEntry,
    ): Long = try {
        // The exact length is checked first, so the fixed-size reads below cannot underflow the
        // buffer.
        check(bytes.size == RECORD_TAG.size + TOKEN_SIZE + HEX_DIGEST_LENGTH * 2 + Long.SIZE_BYTES)
        val input = ByteBuffer.wrap(bytes)
        check(
            ByteArray(RECORD_TAG.size).also(input::get).contentEquals(RECORD_TAG),
        )
        val token = ByteArray(TOKEN_SIZE).also(input::get)
        // Compares in constant time, unlike contentEquals.
        check(MessageDigest.isEqual(token, expectedToken))
        check(
            ByteArray(HEX_DIGEST_LENGTH).also(input::get).toString(Charsets.US_ASCII) ==
                source.scopeFingerprint(),
        )
        check(
            ByteArray(HEX_DIGEST_LENGTH).also(input::get).toString(Charsets.US_ASCII) ==
                entry.identity(),
        )
        // Yields the stored day value; a negative value is rejected as corrupt.
        input.long.also { check(it >= 0L) }
    } finally {
        bytes.fill(0)
    }

    private fun loadKey(create: Boolean, authorized: () -> Boolean = { true }): ByteArray? {
        if (keyFile.exists()) {
            // Key plaintext is the 23-byte KEY_TAG followed by exactly KEY_SIZE key bytes.
            val plaintext = readProtected(keyFile, KEY_ENVELOPE)
            return try {
                check(
                    plaintext.size == KEY_TAG.size + KEY_SIZE &&
                        plaintext.copyOfRange(0, KEY_TAG.size).contentEquals(KEY_TAG),
                )
                plaintext.copyOfRange(KEY_TAG.size, plaintext.size)
            } finally {
                plaintext.fill(0)
            }
        }
        // Without a key, no stored records may exist.
        Files.list(entries).use { check(!it.findAny().isPresent) }
        if (!create) return null
        guard(authorized)
        val key = ByteArray(KEY_SIZE).also(SecureRandom()::nextBytes)
        val plaintext = KEY_TAG + key
        return try {
            // The key reaches disk through the same temp-file-and-move path as records.
            keyCleanupWarning = atomicWrite(keyFile, plaintext, KEY_ENVELOPE, authorized)
            key
        } catch (cause: Throwable) {
            // The caller never receives the key on failure, so it is wiped here.
            key.fill(0)
            throw cause
        } finally {
            plaintext.fill(0)
        }
    }

    private fun token(key: ByteArray, source: SavedCatalogSource, entry: PlaylistEntry): ByteArray {
        // The HMAC input is "fingerprint:identity". The 32-byte result is both the record's
        // filename source and its embedded token.
        val input = "${source.scopeFingerprint()}:${entry.identity()}".toByteArray(Charsets.US_ASCII)
        return try {
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key, "HmacSHA256"))
                doFinal(input)
            }
        } finally {
            input.fill(0)
        }
    }

    private fun recordPath(token: ByteArray, create: Boolean): Path? {
        // Produces 64 lowercase hex characters. For example, a token starting with 0x3a goes into
        // bucket "3a", so there are at most 256 buckets.
        val hex = token.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        val bucket = entries.resolve(hex.take(2))
        if (!bucket.exists()) {
            if (!create) return null
            Files.createDirectory(bucket)
        }
        // Rejects a bucket that is a symlink or otherwise resolves elsewhere.
        check(bucket.isDirectory(LinkOption.NOFOLLOW_LINKS) && bucket.toRealPath() == bucket)
        return bucket.resolve("$hex.dpapi")
    }

    private fun readProtected(path: Path, envelope: ByteArray): ByteArray {
        check(path.isRegularFile(LinkOption.NOFOLLOW_LINKS) && path.toRealPath() == path)
        val size = Files.size(path)
        // The 8-byte envelope allows file sizes from 9 to 8 + 65536 bytes.
        check(
            size <= MAX_RECORD_BYTES + envelope.size &&
                envelope.size.toLong() + 1L <= size,
        )
        val content = Files.readAllBytes(path)
        val protected = try {
            // Rechecks the length against what was read, which catches a file that changed size
            // between the two calls.
            check(
                content.size.toLong() == size &&
                    content.copyOfRange(0, envelope.size).contentEquals(envelope),
            )
            content.copyOfRange(envelope.size, content.size)
        } finally {
            content.fill(0)
        }
        return try {
            protector.unprotect(protected)
        } finally {
            protected.fill(0)
        }
    }

    // Returns true only when the move committed but the temporary file could not be deleted. Every
    // other failure throws.
    private fun atomicWrite(
        path: Path,
        plaintext: ByteArray,
        envelope: ByteArray,
        authorized: () -> Boolean,
    ): Boolean {
        guard(authorized)
        val protected = protector.protect(plaintext)
        var temporary: Path? = null
        var committed = false
        var primary: Throwable? = null
        var cleanupWarning = false
        try {
            // Mirrors the bound readProtected enforces, so anything written here can be read back.
            check(protected.isNotEmpty() && protected.size <= MAX_RECORD_BYTES)
            val content = envelope + protected
            try {
                guard(authorized)
                // The temporary file is created in the target's directory so that ATOMIC_MOVE
                // stays on one filesystem.
                temporary = Files.createTempFile(path.parent, ".live-recents-", ".tmp")
                FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
                    .use { channel ->
                        val buffer = ByteBuffer.wrap(content)
                        while (buffer.hasRemaining()) channel.write(buffer)
                        // Flushes to storage before the move, so a visible file is never
                        // half-written.
                        channel.force(true)
                    }
                // This is the last cancellation point; after the move the write counts as done.
                guard(authorized)
                Files.move(
                    temporary,
                    path,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                committed = true
            } finally {
                content.fill(0)
            }
        } catch (cause: Throwable) {
            primary = cause
            throw cause
        } finally {
            protected.fill(0)
            // After a commit the temp path no longer exists and the delete is a no-op. A delete
            // failure after the commit becomes only a warning; before the commit it is attached as
            // suppressed to the error already propagating.
            temporary?.let { file ->
                try {
                    Files.deleteIfExists(file)
                } catch (e: Exception) {
                    if (committed) {
                        cleanupWarning = true
                    } else {
                        val pending = primary ?: throw LiveRecentsUnavailable()
                        pending.addSuppressed(LiveRecentsUnavailable())
                    }
                }
            }
        }
        return cleanupWarning
    }

    // Serializes access within the process and across processes via a file lock.
    private fun <T> locked(action: () -> T): T = synchronized(processLock) {
        try {
            // Walks every ancestor up to the filesystem root. Any ancestor that exists must be a
            // real directory, which rejects symlinks anywhere in the chain.
            var traversal: Path? = root
            while (traversal != null) {
                if (traversal.exists()) {
                    check(
                        traversal.isDirectory(LinkOption.NOFOLLOW_LINKS) &&
                            traversal.toRealPath() == traversal,
                    )
                }
                traversal = traversal.parent
            }
            Files.createDirectories(root)
            if (!entries.exists()) Files.createDirectory(entries)
            check(entries.isDirectory(LinkOption.NOFOLLOW_LINKS) && entries.toRealPath() == entries)
            val lockFile = root.resolve("recents.lock")
            if (lockFile.exists()) {
                check(
                    lockFile.isRegularFile(LinkOption.NOFOLLOW_LINKS) &&
                        lockFile.toRealPath() == lockFile,
                )
            }
            FileChannel.open(
                lockFile,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            ).use { channel -> channel.lock().use { action() } }
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            throw LiveRecentsUnavailable()
        } catch (e: LinkageError) {
            throw LiveRecentsUnavailable()
        }
    }

    private fun Path.exists(): Boolean {
        // If the state is neither confirmed absent nor confirmed present, for example when access
        // is denied, the check throws instead of guessing.
        if (Files.notExists(this, LinkOption.NOFOLLOW_LINKS)) return false
        check(Files.exists(this, LinkOption.NOFOLLOW_LINKS))
        return true
    }

    private inline fun guard(authorized: () -> Boolean) {
        // Throws CancellationException, which locked lets through and record turns into saved =
        // false.
        if (!authorized()) throw CancellationException("Canal cambiado.")
    }

    // Keeps paths out of logs.
    override fun toString(): String = "PersistentLiveRecents([redacted])"

    companion object {
        fun forWindowsUser(): PersistentLiveRecents {
            // Requires an absolute LOCALAPPDATA and a Windows os.name; otherwise the factory
            // throws LiveRecentsUnavailable.
            val local = System.getenv("LOCALAPPDATA")?.let(Path::of)
            if (local == null ||
                !local.isAbsolute ||
                !System.getProperty("os.name").startsWith("Windows", ignoreCase = true)
            ) {
                throw LiveRecentsUnavailable()
            }
            return PersistentLiveRecents(
                root = local.resolve("ValviTix/tv-recents"),
                protector = WindowsUserDpapiProtector(),
            )
        }

        /**
         * Both are companion members, so every instance in the process shares one lock and one
         * revision.
         */
        private val processLock = Any()
        private val revision = AtomicLong()
        private const val TOKEN_SIZE = 32
        private const val HEX_DIGEST_LENGTH = 64
        private const val KEY_SIZE = TOKEN_SIZE
        /**
         * The cap applies to the protected payload, not counting the envelope.
         */
        private const val MAX_RECORD_BYTES = 64 * 1024L
        private val KEY_ENVELOPE = "GRN-LRK1".toByteArray(Charsets.US_ASCII)
        private val KEY_TAG = "GRN-LIVE-RECENTS-KEY-1\u0000".toByteArray(Charsets.US_ASCII)
        private val RECORD_ENVELOPE = "GRN-LRR1".toByteArray(Charsets.US_ASCII)
        private val RECORD_TAG = "GRN-LIVE-RECENT-1\u0000".toByteArray(Charsets.US_ASCII)
    }
}
