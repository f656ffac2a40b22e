/*
 * Stores one boolean favorite flag per series/episode pair as an encrypted file under a root
 * directory, with file names derived from a random 32-byte key so they cannot be linked back to
 * the entries without that key. Both read and write hash the two entries into an identity, run
 * inside locked, load the key (only write may create it), derive an HMAC token from the key, the
 * source's scope fingerprint and the identity, and map that token to a bucketed path. Key and
 * record bytes pass through the IdentityProtector and carry fixed ASCII prefixes that are checked
 * on every read. Writes go to a temp file that is moved into place, and the caller's authorization
 * callback is re-checked at several stages. A process-wide counter advances after each successful
 * write, and sensitive arrays are zeroed in finally blocks.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.desktop.client.identity.IdentityProtector
import dev.valvitix.desktop.client.identity.WindowsUserDpapiProtector
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

class PersistentEpisodeFavorites(
    root: Path,
    private val protector: IdentityProtector,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Normalized to an absolute path so the toRealPath equality checks in locked and recordPath
     * compare like with like.
     */
    private val root = root.toAbsolutePath().normalize()
    private val entries = this.root.resolve("entries")
    private val keyFile = this.root.resolve("favorites-key.dpapi")
    /**
     * Set when the key file was published but its temp file could not be deleted. It is ORed into
     * every later write result of this instance until another key creation reassigns it.
     */
    private var keyCleanupWarning = false

    /**
     * The counter lives in the companion, so it is shared by every instance in the process. It
     * starts at 0 and advances once per successful write, which lets callers detect changes by
     * comparing values.
     */
    fun currentRevision(): Long = processRevision.get()

    /**
     * A series parent and a child episode with non-blank ids, a matching parent link and the same
     * scope are required. Any other pair throws IllegalArgumentException before a lock is taken.
     * The result is 64 lowercase hex characters.
     */
    private fun identity(parent: PlaylistEntry, episode: PlaylistEntry): String {
        require(
            parent.kind == "series" &&
                episode.kind == "episode" &&
                parent.externalId.isNotBlank() &&
                episode.externalId.isNotBlank() &&
                episode.parent == parent.identity() &&
                episode.scope == parent.scope
        )
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest("${parent.identity()}:${episode.identity()}".toByteArray(StandardCharsets.US_ASCII))
            .joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    /**
     * Returns false without touching the record when there is no key file, no bucket directory, or
     * no record file. Corrupt or mismatched data surfaces as EpisodeFavoritesUnavailable through
     * locked.
     */
    fun read(source: SavedCatalogSource, parent: PlaylistEntry, episode: PlaylistEntry): Boolean {
        require(source.kind == "xtream")
        val rawIdentity = identity(parent, episode)
        return locked {
            val key = loadKey(create = false) ?: return@locked false
            try {
                val target = key.token(source, rawIdentity)
                try {
                    val file = recordPath(target, create = false) ?: return@locked false
                    if (!file.exists()) return@locked false
                    decodeFavorite(readProtected(file, recordEnvelope), target)
                } finally { target.fill(0) }
            } finally { key.fill(0) }
        }
    }

    /**
     * A false result from checkAuthorized before locking, after locking, before key creation, or
     * around the temp-file write yields EpisodeFavoriteWriteResult(false) instead of an exception.
     */
    fun write(
        source: SavedCatalogSource,
        parent: PlaylistEntry,
        episode: PlaylistEntry,
        favorite: Boolean,
        checkAuthorized: () -> Boolean,
    ): EpisodeFavoriteWriteResult {
        require(source.kind == "xtream")
        val rawIdentity = identity(parent, episode)
        return try {
            rejectIfRevoked(checkAuthorized)
            locked {
                rejectIfRevoked(checkAuthorized)
                val key = loadKey(create = true, isAuthorized = checkAuthorized)!!
                try {
                    val target = key.token(source, rawIdentity)
                    try {
                    val file = recordPath(target, create = true)!!
                    // The existing record is decoded only for validation: a corrupt record, or one
                    // carrying a different token, aborts the write instead of being overwritten.
                    if (file.exists()) decodeFavorite(readProtected(file, recordEnvelope), target)
                    // The plaintext layout is recordTag, then the 32-byte token, then one flag
                    // byte (0 or 1), which is exactly what decodeFavorite checks.
                    val plain = ByteBuffer.allocate(recordTag.size + 32 + 1)
                        .put(recordTag)
                        .put(target)
                        .put((if (favorite) 1 else 0).toByte())
                        .array()
                    try {
                        // The next value is computed before publishing, so an overflow throws
                        // ArithmeticException, which locked turns into unavailable, before any
                        // file changes. The counter is set only after atomicWrite returns.
                        val nextRevision = Math.addExact(processRevision.get(), 1)
                        val cleanupWarning = atomicWrite(file, plain, recordEnvelope, checkAuthorized)
                        processRevision.set(nextRevision)
                        EpisodeFavoriteWriteResult(true, cleanupWarning || keyCleanupWarning)
                    } finally {
                        plain.fill(0)
                    }
                    } finally { target.fill(0) }
                } finally { key.fill(0) }
            }
        } catch (_: FavoritePublicationRevoked) {
            EpisodeFavoriteWriteResult(false)
        }
    }

    /**
     * The key file's plaintext must be keyTag followed by exactly 32 key bytes. The key is
     * returned as a copy so the decrypted buffer can be wiped.
     */
    private fun loadKey(create: Boolean, isAuthorized: () -> Boolean = { true }): ByteArray? {
        return if (keyFile.exists()) {
            val plain = readProtected(keyFile, keyEnvelope)
            try {
                check(plain.size == keyTag.size + 32 && plain.copyOfRange(0, keyTag.size).contentEquals(keyTag))
                return plain.copyOfRange(keyTag.size, plain.size)
            } finally { plain.fill(0) }
        } else {
            // A missing key is only acceptable while no records exist yet.
            Files.list(entries).use { stream -> check(stream.findAny().isEmpty) }
            // If entries is non-empty the check above has already thrown, so no new key is minted
            // that could never match the existing tokens. A read with no key reports false.
            if (!create) return null
            rejectIfRevoked(isAuthorized)
            // The caller owns and zeroes the returned key, and it is wiped here only if publishing
            // fails.
            val key = ByteArray(32).also(random::nextBytes)
            val plain = ByteBuffer.allocate(keyTag.size + key.size).put(keyTag).put(key).array()
            try {
                keyCleanupWarning = atomicWrite(keyFile, plain, keyEnvelope, isAuthorized)
                key
            } catch (t: Throwable) {
                key.fill(0)
                throw t
            } finally { plain.fill(0) }
        }
    }

    /**
     * The receiver is the key. The same episode under a source with a different scope fingerprint
     * yields a different 32-byte token and therefore a different file.
     */
    private fun ByteArray.token(source: SavedCatalogSource, rawIdentity: String): ByteArray {
        val message = "${source.scopeFingerprint()}:$rawIdentity".toByteArray(StandardCharsets.US_ASCII)
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(this, "HmacSHA256"))
            mac.doFinal(message)
        } finally { message.fill(0) }
    }

    /**
     * The first two hex characters of the token name the bucket, giving at most 256 buckets. For
     * example, a token starting with byte 0x3f maps to entries/3f/3f…dpapi. With create false, a
     * missing bucket returns null.
     */
    private fun recordPath(target: ByteArray, create: Boolean): Path? {
        val token = target.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 255) }
        val bucket = entries.resolve(token.substring(0, 2))
        if (!bucket.exists()) {
            if (!create) return null
            Files.createDirectory(bucket)
        }
        // The check rejects a bucket that is a link or whose real path differs from the expected
        // one.
        check(bucket.isDirectory(LinkOption.NOFOLLOW_LINKS) && bucket.toRealPath() == bucket)
        return bucket.resolve("$token.dpapi")
    }

    /**
     * The plaintext is wiped on every path. The token is compared with MessageDigest.isEqual, and
     * any flag byte other than 0 or 1 throws IllegalStateException.
     */
    private fun decodeFavorite(plain: ByteArray, target: ByteArray): Boolean {
        try {
            check(plain.size == recordTag.size + 32 + 1)
            val buffer = ByteBuffer.wrap(plain)
            val actualTag = ByteArray(recordTag.size).also(buffer::get)
            check(actualTag.contentEquals(recordTag))
            val actualToken = ByteArray(32).also(buffer::get)
            try {
                check(MessageDigest.isEqual(actualToken, target))
            } finally { actualToken.fill(0) }
            val value = buffer.get().toInt()
            check(value in 0..1)
            return value == 1
        } finally { plain.fill(0) }
    }

    private fun readProtected(file: Path, envelope: ByteArray): ByteArray {
        check(file.isRegularFile(LinkOption.NOFOLLOW_LINKS))
        val size = Files.size(file)
        // Each envelope is 7 bytes, so an accepted file is 8 to 65,543 bytes long, matching the
        // limit of 65,536 protected bytes enforced by atomicWrite.
        check(size <= 65_536L + envelope.size && size >= envelope.size + 1L)
        val stored = Files.readAllBytes(file)
        val protected = try {
            // The length is checked again after reading, so a file that changed size between the
            // two calls is rejected.
            check(stored.size == size.toInt() && stored.copyOfRange(0, envelope.size).contentEquals(envelope))
            stored.copyOfRange(envelope.size, stored.size)
        } finally { stored.fill(0) }
        return try { protector.unprotect(protected) } finally { protected.fill(0) }
    }

    /**
     * Returns true only when the file was published but its temp file could not be removed. Every
     * other failure propagates.
     */
    private fun atomicWrite(file: Path, plain: ByteArray, envelope: ByteArray, isAuthorized: () -> Boolean): Boolean {
        rejectIfRevoked(isAuthorized)
        val protected = protector.protect(plain)
        var temporary: Path? = null
        var published = false
        var failure: Throwable? = null
        var committedCleanupWarning = false
        try {
            check(protected.isNotEmpty() && protected.size <= 65_536)
            val output = envelope + protected
            try {
                rejectIfRevoked(isAuthorized)
                // The temp file is created in the target's own directory, so the atomic move stays
                // within one file system.
                temporary = Files.createTempFile(file.parent, ".favorite-", ".tmp")
                FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
                    val buffer = ByteBuffer.wrap(output)
                    while (buffer.hasRemaining()) channel.write(buffer)
                    // The contents and metadata are flushed before the move, so the published name
                    // never points at unwritten data.
                    channel.force(true)
                }
                rejectIfRevoked(isAuthorized)
                Files.move(
                    temporary,
                    file,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                published = true
            } finally { output.fill(0) }
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            protected.fill(0)
            temporary?.let {
                try {
                    Files.deleteIfExists(it)
                } catch (cleanup: Exception) {
                    // After publication, a cleanup failure becomes only a warning. Before
                    // publication, it is attached as suppressed to the failure that is already
                    // propagating.
                    if (published) committedCleanupWarning = true
                    else (failure ?: throw EpisodeFavoritesUnavailable()).addSuppressed(EpisodeFavoritesUnavailable())
                }
            }
        }
        return committedCleanupWarning
    }

    /**
     * Writers are serialized within the process by the shared monitor and across processes by an
     * exclusive lock on favorites.lock. Before any directory is created, the nearest existing
     * ancestor must be a real, non-link directory. FavoritePublicationRevoked is rethrown as is,
     * while every other Exception and any LinkageError becomes EpisodeFavoritesUnavailable.
     */
    private fun <T> locked(transaction: () -> T): T = synchronized(processLock) {
        try {
            var existingAncestor: Path = root
            while (!existingAncestor.exists()) {
                existingAncestor = existingAncestor.parent ?: throw EpisodeFavoritesUnavailable()
            }
            check(existingAncestor.isDirectory(LinkOption.NOFOLLOW_LINKS) &&
                existingAncestor.toRealPath() == existingAncestor)
            Files.createDirectories(root)
            check(root.isDirectory(LinkOption.NOFOLLOW_LINKS) && root.toRealPath() == root)
            if (!entries.exists()) Files.createDirectory(entries)
            check(entries.isDirectory(LinkOption.NOFOLLOW_LINKS) && entries.toRealPath() == entries)
            val lockFile = root.resolve("favorites.lock")
            check(!Files.isSymbolicLink(lockFile))
            FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                channel.lock().use { transaction() }
            }
        } catch (revoked: FavoritePublicationRevoked) {
            throw revoked
        } catch (_: Exception) {
            throw EpisodeFavoritesUnavailable()
        } catch (_: LinkageError) {
            throw EpisodeFavoritesUnavailable()
        }
    }

    private fun rejectIfRevoked(isAuthorized: () -> Boolean) {
        if (!isAuthorized()) throw FavoritePublicationRevoked()
    }

    /**
     * Returns false only when the path is definitely absent. If its status cannot be determined,
     * the check throws instead of guessing.
     */
    private fun Path.exists(): Boolean {
        if (Files.notExists(this, LinkOption.NOFOLLOW_LINKS)) return false
        check(Files.exists(this, LinkOption.NOFOLLOW_LINKS))
        return true
    }

    /**
     * Keeps the root path out of logs and messages.
     */
    override fun toString() = "PersistentEpisodeFavorites(redacted)"

    companion object {
        private val processLock = Any()
        private val processRevision = AtomicLong()
        /**
         * The envelopes prefix the protected bytes on disk, while the tags prefix the plaintext
         * that is protected.
         */
        private val keyEnvelope = "GRNEFK1".toByteArray(StandardCharsets.US_ASCII)
        private val keyTag = "GRNEFKEY1".toByteArray(StandardCharsets.US_ASCII)
        private val recordEnvelope = "GRNEFR1".toByteArray(StandardCharsets.US_ASCII)
        private val recordTag = "GRNEFFLAG1".toByteArray(StandardCharsets.US_ASCII)

        /**
         * Requires a Windows os.name and an absolute LOCALAPPDATA. Any failure, including a
         * missing property or variable, is reported as EpisodeFavoritesUnavailable.
         */
        fun forWindowsUser(): PersistentEpisodeFavorites = try {
            check(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
            val localAppData = Path.of(System.getenv("LOCALAPPDATA") ?: throw EpisodeFavoritesUnavailable())
            check(localAppData.isAbsolute)
            PersistentEpisodeFavorites(
                localAppData.resolve("ValviTix/episode-favorites"),
                WindowsUserDpapiProtector(),
            )
        } catch (_: Exception) {
            throw EpisodeFavoritesUnavailable()
        }
    }
}
