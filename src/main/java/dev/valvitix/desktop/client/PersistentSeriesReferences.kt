/*
 * Keeps, for each catalog source, an on-disk index of series-parent/episode pairs whose records
 * are wrapped by the IdentityProtector and named by HMAC-SHA256 under a random 32-byte key, which
 * is itself stored wrapped in a key file. Every public operation runs inside locked, which
 * serializes threads through a companion monitor and processes through a file lock, and rejects
 * symbolic links along the path. remember validates the pair, loads or creates the key, derives
 * the source directory and record token, and commits the record through a temporary file and an
 * atomic move. forEach derives the same names again and verifies each record before handing it on.
 * A process-wide revision counter rises when a new record is written, and clearAll hands the
 * cleanup routine a callback that raises it.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.desktop.client.identity.IdentityProtector
import dev.valvitix.desktop.client.identity.WindowsUserDpapiProtector
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Deterministic local index from provider identity to the strict parent/episode chain.
 */
class PersistentSeriesReferences(
    root: Path,
    private val protector: IdentityProtector,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Later checks compare paths with toRealPath(), so an unnormalized or relative root would
     * never match and every operation would fail.
     */
    private val root = root.toAbsolutePath().normalize()
    private val entries = this.root.resolve("entries")
    private val keyFile = this.root.resolve("references-key.dpapi")
    /**
     * Set once writing the key left a temporary file behind; reported with every later write result.
     */
    private var keyCleanupWarning = false

    /**
     * The counter lives in the companion object, so every instance in the process shares it; it
     * starts at 0.
     */
    fun currentRevision(): Long = processRevision.get()

    /**
     * The regex limits cleanup to names of 64 lowercase hex digits, the length of a hex-encoded
     * 32-byte HMAC token as produced by sourceDirectory.
     */
    fun clearAll(authorized: () -> Boolean): HistoryClearResult = locked {
        OpaqueHistoryCleanup.clear(
            entries,
            Regex("""[0-9a-f]{64}"""),
            authorized,
        ) {
            // addExact throws at Long.MAX_VALUE instead of wrapping to a negative revision.
            processRevision.updateAndGet { Math.addExact(it, 1) }
        }
    }

    /** Records the episode under its series parent; an existing identical record is left as it is. */
    fun remember(
        source: SavedCatalogSource,
        parent: PlaylistEntry,
        episode: PlaylistEntry,
        checkAuthorized: () -> Boolean,
    ): SeriesReferenceWriteResult {
        // Non-xtream sources get a non-success result without touching the disk.
        if (source.kind != "xtream") return SeriesReferenceWriteResult(false)
        // Any mismatch between parent and episode yields a non-success result rather than an
        // exception.
        if (
            parent.kind != "series" ||
            episode.kind != "episode" ||
            parent.externalId.isBlank() ||
            episode.externalId.isBlank() ||
            episode.parent != parent.identity() ||
            episode.scope != parent.scope
        ) return SeriesReferenceWriteResult(false)
        // Authorization is checked before and again inside the lock, because waiting for the lock
        // can take time; a failed guard throws CancellationException, which locked rethrows and
        // the catch below turns into a non-success result.
        return try {
            guard(checkAuthorized)
            val reference = SeriesEpisodeReference(source.scopeFingerprint(), parent.identity(), episode.identity())
            locked {
                guard(checkAuthorized)
                val key = checkNotNull(loadKey(create = true, authorized = checkAuthorized))
                try {
                    // With create = true, sourceDirectory either returns a directory or throws, so
                    // the `!!` cannot fail.
                    val directory = sourceDirectory(key, reference.sourceFingerprint, create = true)!!
                    val token = referenceToken(key, reference)
                    try {
                        val target = directory.resolve("${token.hex()}.dpapi")
                        // An equal token means an equal triple, so an existing file must decode to
                        // exactly this reference; the revision is not raised for it.
                        if (exists(target)) {
                            check(readReference(target, key, reference.sourceFingerprint) == reference)
                            guard(checkAuthorized)
                            return@locked SeriesReferenceWriteResult(true, keyCleanupWarning)
                        }
                        // Computed now but published only after atomicWrite returns, so a failed
                        // write leaves the revision unchanged.
                        val newRevision = Math.addExact(processRevision.get(), 1)
                        // readReference accepts only exactly 192 bytes after the 32-byte token and
                        // splits them 64/64/64, so each string must be 64 ASCII characters to read
                        // back.
                        val payload = recordTag + token +
                            reference.sourceFingerprint.toByteArray(Charsets.US_ASCII) +
                            reference.parentIdentity.toByteArray(Charsets.US_ASCII) +
                            reference.episodeIdentity.toByteArray(Charsets.US_ASCII)
                        val atomicWarning = try {
                            atomicWrite(target, payload, recordEnvelope, checkAuthorized)
                        } finally {
                            payload.fill(0)
                        }
                        processRevision.set(newRevision)
                        SeriesReferenceWriteResult(true, atomicWarning || keyCleanupWarning)
                    } finally {
                        token.fill(0)
                    }
                } finally {
                    key.fill(0)
                }
            }
        } catch (cancellation: CancellationException) {
            // Other failures are not caught here and leave locked as SeriesReferencesUnavailable.
            SeriesReferenceWriteResult(false)
        }
    }

    fun forEach(
        source: SavedCatalogSource,
        checkCurrent: () -> Boolean,
        consume: (SeriesEpisodeReference) -> Unit,
    ) {
        // checkCurrent is also consulted before each file and each consume, so a caller can stop
        // iteration midway; that CancellationException propagates out of forEach.
        guard(checkCurrent)
        // Returning before locked keeps a read on a fresh profile from creating the root and
        // entries directories.
        if (source.kind != "xtream" || !exists(root)) return
        locked {
            guard(checkCurrent)
            // With create = false a missing key means nothing was stored, and no key is generated.
            val key = loadKey(create = false, authorized = checkCurrent) ?: return@locked
            try {
                val fingerprint = source.scopeFingerprint()
                val directory = sourceDirectory(key, fingerprint, create = false) ?: return@locked
                Files.newDirectoryStream(directory).use { files ->
                    for (path in files) {
                        guard(checkCurrent)
                        // Leftover temporary files from interrupted writes are skipped.
                        if (path.fileName.toString().matches(Regex("""\.series-reference-[0-9A-Za-z-]+\.tmp"""))) {
                            check(Files.isRegularFile(path, NOFOLLOW_LINKS) && path.toRealPath() == path)
                            continue
                        }
                        // Any other name fails the whole iteration rather than being skipped.
                        check(path.fileName.toString().matches(Regex("""[0-9a-f]{64}\.dpapi""")))
                        val reference = readReference(path, key, fingerprint)
                        guard(checkCurrent)
                        consume(reference)
                    }
                }
            } finally {
                key.fill(0)
            }
        }
    }

    /**
     * Recomputes the token from the decoded fields and compares it to both the stored token and
     * the file name, so a record moved to another name or source directory is rejected.
     */
    private fun readReference(path: Path, key: ByteArray, expectedFingerprint: String): SeriesEpisodeReference {
        val payload = readProtected(path, recordEnvelope)
        try {
            // The tag is 17 bytes (16 characters plus NUL), so a valid payload is 17 + 32 + 192 =
            // 241 bytes.
            check(payload.size == recordTag.size + 32 + 64 * 3)
            val input = ByteBuffer.wrap(payload)
            val tag = ByteArray(recordTag.size).also(input::get)
            check(tag.contentEquals(recordTag))
            val stored = ByteArray(32).also(input::get)
            try {
                val reference = SeriesEpisodeReference(
                    sourceFingerprint = String(ByteArray(64).also(input::get), Charsets.US_ASCII),
                    parentIdentity = String(ByteArray(64).also(input::get), Charsets.US_ASCII),
                    episodeIdentity = String(ByteArray(64).also(input::get), Charsets.US_ASCII),
                )
                check(reference.sourceFingerprint == expectedFingerprint)
                val expected = referenceToken(key, reference)
                try {
                    // MessageDigest.isEqual compares in time independent of where the bytes first
                    // differ.
                    check(MessageDigest.isEqual(stored, expected))
                    check(path.fileName.toString() == "${expected.hex()}.dpapi")
                } finally {
                    expected.fill(0)
                }
                return reference
            } finally {
                stored.fill(0)
            }
        } finally {
            payload.fill(0)
        }
    }

    /**
     * The directory name comes from the key and the fingerprint, so it can be found again only
     * with the same key.
     */
    private fun sourceDirectory(key: ByteArray, fingerprint: String, create: Boolean): Path? {
        val token = hmac(key, "source:$fingerprint")
        val directory = try { entries.resolve(token.hex()) } finally { token.fill(0) }
        if (!exists(directory)) {
            if (!create) return null
            Files.createDirectory(directory)
        }
        // Rejects a symbolic link, or any path whose real path differs from the expected one.
        check(Files.isDirectory(directory, NOFOLLOW_LINKS) && directory.toRealPath() == directory)
        return directory
    }

    /**
     * The "source:" and "reference:" prefixes keep directory tokens and record tokens distinct for
     * the same inputs.
     */
    private fun referenceToken(key: ByteArray, reference: SeriesEpisodeReference): ByteArray = hmac(
        key,
        "reference:${reference.sourceFingerprint}:${reference.parentIdentity}:${reference.episodeIdentity}",
    )

    private fun hmac(key: ByteArray, value: String): ByteArray {
        val bytes = value.toByteArray(Charsets.US_ASCII)
        return try {
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key, "HmacSHA256"))
                doFinal(bytes)
            }
        } finally { bytes.fill(0) }
    }

    /**
     * The caller receives a fresh copy of the 32 key bytes and is responsible for zeroing it.
     */
    private fun loadKey(create: Boolean, authorized: () -> Boolean): ByteArray? {
        if (exists(keyFile)) {
            val payload = readProtected(keyFile, keyEnvelope)
            return try {
                check(payload.size == keyTag.size + 32)
                check(payload.copyOfRange(0, keyTag.size).contentEquals(keyTag))
                payload.copyOfRange(keyTag.size, payload.size)
            } finally { payload.fill(0) }
        }
        // Without a key file the entries directory must be empty, so a new key is generated only
        // for an empty index and never beside records it could not verify.
        Files.newDirectoryStream(entries).use { check(!it.iterator().hasNext()) }
        if (!create) return null
        val key = ByteArray(32).also(random::nextBytes)
        val payload = keyTag + key
        return try {
            // The warning is sticky: once set it stays true for this instance.
            keyCleanupWarning = atomicWrite(keyFile, payload, keyEnvelope, authorized) || keyCleanupWarning
            key.copyOf()
        } finally {
            key.fill(0)
            payload.fill(0)
        }
    }

    /**
     * Accepts between 1 and 65536 bytes after the envelope; the size is checked again after
     * reading to catch a file that changed in between.
     */
    private fun readProtected(path: Path, envelope: ByteArray): ByteArray {
        check(Files.isRegularFile(path, NOFOLLOW_LINKS) && path.toRealPath() == path)
        val size = Files.size(path)
        check(size <= 65536L + envelope.size && size >= envelope.size + 1L)
        val persisted = Files.readAllBytes(path)
        val protected = try {
            check(persisted.size.toLong() == size && persisted.copyOfRange(0, envelope.size).contentEquals(envelope))
            persisted.copyOfRange(envelope.size, persisted.size)
        } finally { persisted.fill(0) }
        return try { protector.unprotect(protected) } finally { protected.fill(0) }
    }

    /**
     * Returns true only when the move committed but deleting the temporary file then threw; a
     * failure before commit is rethrown, with any cleanup failure attached as suppressed.
     */
    private fun atomicWrite(
        target: Path,
        payload: ByteArray,
        envelope: ByteArray,
        authorized: () -> Boolean,
    ): Boolean {
        guard(authorized)
        val protected = protector.protect(payload)
        var temporary: Path? = null
        var committed = false
        var cleanupWarning = false
        var primary: Throwable? = null
        try {
            // Matches the upper size limit that readProtected enforces on reading.
            check(protected.size in 1..65536)
            val persisted = envelope + protected
            try {
                guard(authorized)
                // The temporary file sits in the target's directory so the move stays on one file
                // system, as ATOMIC_MOVE requires; its name matches the pattern forEach skips.
                temporary = Files.createTempFile(target.parent, ".series-reference-", ".tmp")
                FileChannel.open(temporary, WRITE, TRUNCATE_EXISTING).use { channel ->
                    val buffer = ByteBuffer.wrap(persisted)
                    while (buffer.hasRemaining()) channel.write(buffer)
                    // Contents and metadata reach the disk before the rename makes the record
                    // visible.
                    channel.force(true)
                }
                guard(authorized)
                Files.move(temporary, target, ATOMIC_MOVE, REPLACE_EXISTING)
                committed = true
            } finally { persisted.fill(0) }
        } catch (failure: Throwable) {
            primary = failure
            throw failure
        } finally {
            protected.fill(0)
            temporary?.let {
                try {
                    Files.deleteIfExists(it)
                } catch (cleanup: Exception) {
                    if (committed) {
                        cleanupWarning = true
                    } else {
                        val failure = primary ?: throw SeriesReferencesUnavailable()
                        failure.addSuppressed(SeriesReferencesUnavailable())
                    }
                }
            }
        }
        return cleanupWarning
    }

    /**
     * The monitor serializes threads of this process, since overlapping FileChannel locks from one
     * JVM throw OverlappingFileLockException; the file lock then excludes other processes.
     */
    private fun <T> locked(action: () -> T): T = synchronized(processLock) {
        try {
            generateSequence(root) { it.parent }.forEach { ancestor ->
                check(!Files.isSymbolicLink(ancestor))
                if (exists(ancestor)) check(ancestor.toRealPath() == ancestor)
            }
            Files.createDirectories(root)
            check(Files.isDirectory(root, NOFOLLOW_LINKS) && root.toRealPath() == root)
            if (!exists(entries)) Files.createDirectory(entries)
            check(Files.isDirectory(entries, NOFOLLOW_LINKS) && entries.toRealPath() == entries)
            val lock = root.resolve("references.lock")
            if (exists(lock)) check(Files.isRegularFile(lock, NOFOLLOW_LINKS) && lock.toRealPath() == lock)
            FileChannel.open(lock, CREATE, WRITE).use { channel ->
                channel.lock().use { action() }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // Every other failure is reported as the same exception, without the underlying cause.
            throw SeriesReferencesUnavailable()
        } catch (error: LinkageError) {
            throw SeriesReferencesUnavailable()
        }
    }

    /**
     * If neither notExists nor exists holds, for example when access is denied, the check throws
     * instead of guessing.
     */
    private fun exists(path: Path): Boolean {
        if (Files.notExists(path, NOFOLLOW_LINKS)) return false
        check(Files.exists(path, NOFOLLOW_LINKS))
        return true
    }

    private fun guard(check: () -> Boolean) {
        if (!check()) throw CancellationException("Continuar Series cambió.")
    }

    /**
     * Keeps the root path out of logs.
     */
    override fun toString(): String = "PersistentSeriesReferences([redacted])"

    companion object {
        private val processLock = Any()
        private val processRevision = AtomicLong()
        private val keyEnvelope = "GRN-SRK1".toByteArray(Charsets.US_ASCII)
        private val keyTag = "GRN-SERIES-KEY-1\u0000".toByteArray(Charsets.US_ASCII)
        private val recordEnvelope = "GRN-SRR1".toByteArray(Charsets.US_ASCII)
        private val recordTag = "GRN-SERIES-REF-1\u0000".toByteArray(Charsets.US_ASCII)

        private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /**
         * Requires an absolute LOCALAPPDATA and a Windows os.name; otherwise it throws
         * SeriesReferencesUnavailable.
         */
        fun forWindowsUser(): PersistentSeriesReferences {
            val localAppData = System.getenv("LOCALAPPDATA")
                ?.let(Path::of)
                ?.takeIf { it.isAbsolute && System.getProperty("os.name").startsWith("Windows", ignoreCase = true) }
                ?: throw SeriesReferencesUnavailable()
            return PersistentSeriesReferences(
                localAppData.resolve("ValviTix/series-references"),
                WindowsUserDpapiProtector(),
            )
        }
    }
}
