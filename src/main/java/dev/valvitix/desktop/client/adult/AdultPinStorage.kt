/*
 * Keeps one adult-PIN record as an encrypted file under a root directory. transaction checks the
 * directory chain and takes a JVM-wide monitor plus an exclusive lock on a sibling lock file. It
 * then decodes the current record, or null when there is none, passes it to the action and wipes
 * it afterwards. write encodes a PinRecord, encrypts it through IdentityProtector and swaps it in
 * through a staged temporary file; write takes no lock of its own.
 */
package dev.valvitix.desktop.client.adult

import dev.valvitix.desktop.client.identity.IdentityProtector
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * Encrypted PIN storage mechanism.
 *
 * Security properties:
 *
 *  - **Encrypted at-rest**: the persisted record is protected by [IdentityProtector]; the PIN
 *    itself is only kept as a salted hash.
 *  - **Cross-instance coordinated**: Cross-process file locks are used to coordinate
 *    transactions by every instance, in addition to the in-process synchronized lock for
 *    same-process threads.
 *  - **Atomic writes**: Records are staged into temporary entries in the same directory,
 *    flushed, and then renamed into the final data location via `ATOMIC_MOVE` + `REPLACE_EXISTING`.
 *
 * @see PinRecord
 * @see IdentityProtector
 */
class AdultPinStorage(root: Path, private val protector: IdentityProtector) {
    private val root = root.toAbsolutePath().normalize()
    private val record = this.root.resolve("adult-pin.dpapi")

    fun <T> transaction(action: (PinRecord?) -> T): T = synchronized(processLock) {
        try {
            // The nearest existing ancestor and the root itself must be real, non-linked directories.
            var ancestor: Path? = root
            // For a root a/b/c where only a exists, anchor becomes a; when no ancestor exists at
            // all, the call fails.
            while (ancestor != null && !exists(ancestor)) ancestor = ancestor.parent
            val anchor = ancestor ?: throw AdultPinUnavailable()
            // Equality with toRealPath fails when any component of the path is a symbolic link.
            check(Files.isDirectory(anchor, LinkOption.NOFOLLOW_LINKS) && anchor.toRealPath() == anchor)
            Files.createDirectories(root)
            check(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) && root.toRealPath() == root)
            val lockPath = root.resolve("adult-pin.lock")
            check(!Files.isSymbolicLink(lockPath))
            // The lock file is created if missing and is never deleted; lock() blocks until the
            // exclusive lock is granted.
            FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                channel.lock().use {
                    val current = if (exists(record)) read() else null
                    // The record is wiped once action returns or throws, so action must copy
                    // anything it wants to keep.
                    try { action(current) } finally { current?.destroy() }
                }
            }
        } catch (e: Exception) {
            // Any failure, including failed checks and exceptions thrown by action itself, reaches
            // the caller only as AdultPinUnavailable, without the original cause.
            throw AdultPinUnavailable()
        } catch (e: LinkageError) {
            throw AdultPinUnavailable()
        }
    }

    /**
     * When the status cannot be determined, notExists and exists are both false; check turns that
     * case into a failure rather than treating the file as absent.
     */
    private fun exists(path: Path): Boolean =
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) false
        else { check(Files.exists(path, LinkOption.NOFOLLOW_LINKS)); true }

    private fun read(): PinRecord {
        check(Files.isRegularFile(record, LinkOption.NOFOLLOW_LINKS))
        val size = Files.size(record)
        // Requires at least one and at most 65536 ciphertext bytes after the header, the same
        // bound that write enforces.
        check(size <= 65536 + envelope.size && size >= (envelope.size + 1L))
        val raw = Files.readAllBytes(record)
        val encrypted = try {
            check(raw.size == size.toInt() && raw.copyOfRange(0, envelope.size).contentEquals(envelope))
            raw.copyOfRange(envelope.size, raw.size)
        } finally { raw.fill(0) }
        val plain = try { protector.unprotect(encrypted) } finally { encrypted.fill(0) }
        var value: PinRecord? = null
        return try {
            check(plain.size <= 65536)
            DataInputStream(ByteArrayInputStream(plain)).use { input ->
                val signature = ByteArray(payload.size); input.readFully(signature)
                check(signature.contentEquals(payload))
                val configured = input.readUnsignedByte()
                check(configured in 0..1)
                // The fixed fields take 16 + 8 + 4 + 8 = 36 bytes. A configured record adds 16
                // salt + 32 hash = 48, so 84 bytes must remain after the flag.
                check(input.available() == 36 + if (configured == 1) 48 else 0)
                val revision = ByteArray(16); input.readFully(revision)
                val floor = input.readLong(); val attempts = input.readInt(); val blocked = input.readLong()
                val salt = if (configured == 1) ByteArray(16).also(input::readFully) else ByteArray(0)
                val hash = if (configured == 1) ByteArray(32).also(input::readFully) else ByteArray(0)
                val parsed = PinRecord(configured == 1, revision, floor, attempts, blocked, salt, hash)
                // Set before validate so that the catch below wipes a parsed record that fails
                // validation or has trailing bytes.
                value = parsed
                parsed.validate(); check(input.available() == 0); parsed
            }
        } catch (failure: Exception) { value?.destroy(); throw failure } finally { plain.fill(0) }
    }

    /**
     * Persists [value]; returns `true` when the staged temporary file could not be removed.
     */
    fun write(value: PinRecord): Boolean {
        value.validate()
        val output = WipingBytes()
        val encrypted = try {
            DataOutputStream(output).use { data ->
                data.write(payload); data.writeByte(if (value.configured) 1 else 0)
                data.write(value.revision); data.writeLong(value.clockFloorMillis)
                data.writeInt(value.attempts); data.writeLong(value.blockedUntilMillis)
                if (value.configured) { data.write(value.salt); data.write(value.hash) }
            }
            val plain = output.toByteArray()
            try { protector.protect(plain) } finally { plain.fill(0) }
        } finally { output.wipe() }
        var temporary: Path? = null
        var fileCommitted = false
        var leftTemporaryPending = false
        try {
            check(encrypted.isNotEmpty() && encrypted.size <= 65536)
            val enveloped = envelope + encrypted
            try {
                // Staging inside root keeps the temporary file on the same file system, which
                // ATOMIC_MOVE needs.
                temporary = Files.createTempFile(root, ".adult-pin-", ".tmp")
                FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
                    val pending = ByteBuffer.wrap(enveloped)
                    while (pending.hasRemaining()) channel.write(pending)
                    // Flushes both content and metadata to storage before the rename.
                    channel.force(true)
                }
                Files.move(temporary, record, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                fileCommitted = true
            } finally { enveloped.fill(0) }
        } catch (failure: Throwable) {
            val tmp = temporary
            if (tmp != null) {
                try { Files.deleteIfExists(tmp) } catch (e: Exception) {
                    // Before the commit, a cleanup failure is attached as suppressed to the
                    // rethrown failure.
                    if (fileCommitted) leftTemporaryPending = true else failure.addSuppressed(AdultPinUnavailable())
                }
            }
            throw failure
        } finally { encrypted.fill(0) }
        val tmp = temporary
        // After the move the temporary path is normally gone, so this returns false; it returns
        // true only when the deletion throws or was already flagged.
        return leftTemporaryPending || (tmp != null && try { Files.deleteIfExists(tmp); false } catch (e: Exception) { true })
    }

    /**
     * reset only rewinds the count, so the inherited buf is zeroed explicitly.
     */
    private class WipingBytes : ByteArrayOutputStream() {
        fun wipe() { buf.fill(0); reset() }
    }

    companion object {
        /**
         * Shared by every instance in the JVM, even when the instances use different roots.
         */
        private val processLock = Any()

        // File header: "GRNPIN" followed by format version 1.
        private val envelope = byteArrayOf(71, 82, 78, 80, 73, 78, 1)

        // Plaintext header: "GRNADULT" followed by format version 1.
        private val payload = byteArrayOf(71, 82, 78, 65, 68, 85, 76, 84, 1)
    }
}
