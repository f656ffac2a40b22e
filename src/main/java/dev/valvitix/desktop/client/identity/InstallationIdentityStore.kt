/*
 * Loads a device identity from a directory, or creates one on first use, and keeps it as a
 * protected record. get serializes callers within the JVM through a shared monitor and across
 * processes through a file lock, then either reads the record or generates and publishes a new
 * one. A record is an envelope header followed by the protector's ciphertext. The plaintext is a
 * payload header, a 6-byte address and a 16-byte key, and decode checks all three. Every failure
 * surfaces as IdentityUnavailableException, and intermediate byte arrays are zeroed after use.
 */
package dev.valvitix.desktop.client.identity

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.SecureRandom
import kotlin.io.use

class InstallationIdentityStore(
    directory: Path,
    private val protector: IdentityProtector,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Normalizing once makes the record, the lock and the temp files all resolve inside the same
     * absolute directory.
     */
    private val directory = directory.toAbsolutePath().normalize()
    private val record = this.directory.resolve("installation.dpapi")
    private val lockFile = this.directory.resolve("installation.lock")

    fun get(): InstallationIdentity =
        synchronized(creationLock) {
            try {
                Files.createDirectories(directory)
                // Rejects a path that is a symbolic link or is not a directory.
                check(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
                // The lock is held across both the existence check and the create, so two
                // processes cannot both generate a record.
                FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { lock ->
                    lock.lock().use {
                        if (Files.exists(record, LinkOption.NOFOLLOW_LINKS)) readExisting() else create()
                    }
                }
            } catch (e: Exception) {
                // I/O errors, failed checks and protector errors all collapse to the same
                // exception, with no cause attached.
                throw IdentityUnavailableException()
            } catch (e: LinkageError) {
                // Covers native library load errors, which are not Exceptions.
                throw IdentityUnavailableException()
            }
        }

    private fun readExisting(): InstallationIdentity {
        check(Files.isRegularFile(record, LinkOption.NOFOLLOW_LINKS))
        val size = Files.size(record)
        // The envelope is 5 bytes, so the size must be 6 to 65536, leaving at least one ciphertext
        // byte.
        check(size in (envelope.size + 1)..MAX_RECORD_SIZE)
        val stored = Files.readAllBytes(record)
        try {
            // Fails if the file changed length between the size check and the read.
            check(stored.size == size.toInt())
            check(stored.copyOfRange(0, envelope.size).contentEquals(envelope))
            val encrypted = stored.copyOfRange(envelope.size, stored.size)
            try {
                val decrypted = protector.unprotect(encrypted)
                try { return decode(decrypted) } finally { decrypted.fill(0) }
            } finally { encrypted.fill(0) }
        } finally {
            stored.fill(0)
        }
    }

    private fun create(): InstallationIdentity {
        val address = ByteArray(6).also(random::nextBytes)
        // Mark the random address as locally administered and unicast.
        address[0] = ((address[0].toInt() and 0xFC) or 0x02).toByte()
        val key = ByteArray(16).also(random::nextBytes)
        val plaintext = payload + address + key
        address.fill(0)
        key.fill(0)
        // Decoding before protecting validates the new bytes and yields the identity that is
        // returned. On failure, the plaintext is wiped before rethrowing.
        val identity = try { decode(plaintext) } catch (failure: Exception) { plaintext.fill(0); throw failure }
        val protected = try { protector.protect(plaintext) } finally { plaintext.fill(0) }
        try {
            // Keeps envelope plus ciphertext within the size range that readExisting accepts.
            check(protected.isNotEmpty() && protected.size <= MAX_RECORD_SIZE - envelope.size)
            val replacement = envelope + protected
            val temporary = Files.createTempFile(directory, ".identity-", ".tmp")
            try {
                FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
                    .use { channel ->
                        val buffer = ByteBuffer.wrap(replacement)
                        while (buffer.hasRemaining()) channel.write(buffer)
                        // Flushes data and metadata to disk before the link makes the record
                        // visible.
                        channel.force(true)
                    }
                // Hard link publishes the fully written record and fails if one already exists.
                Files.createLink(record, temporary)
            } finally {
                replacement.fill(0)
                // The temporary name is always removed; after a successful link, the record name
                // still points to the data.
                Files.deleteIfExists(temporary)
            }
            return identity
        } finally {
            protected.fill(0)
        }
    }

    private fun decode(value: ByteArray): InstallationIdentity {
        // 6 header bytes plus 6 address bytes plus 16 key bytes make 28.
        check(value.size == payload.size + 22)
        check(value.copyOfRange(0, payload.size).contentEquals(payload))
        val address = value.copyOfRange(payload.size, payload.size + 6)
        val key = value.copyOfRange(payload.size + 6, value.size)
        try {
            check(address[0].toInt() and 0x03 == 0x02)
            // Each address byte becomes two uppercase hex digits joined by colons, and the key
            // becomes 32 digits, matching the constructor's checks.
            return InstallationIdentity(
                address.joinToString(":") { InstallationIdentity.hex(byteArrayOf(it)) },
                InstallationIdentity.hex(key),
            )
        } finally {
            address.fill(0)
            key.fill(0)
        }
    }

    companion object {
        /**
         * Shared by all instances. File locks are held per JVM, so an overlapping lock from the
         * same JVM would throw instead of waiting; this monitor makes in-process callers wait
         * instead.
         */
        private val creationLock = Any()
        private val envelope = byteArrayOf('G'.code.toByte(), 'R'.code.toByte(), 'N'.code.toByte(), 'I'.code.toByte(), 1)
        private val payload = byteArrayOf(
            'G'.code.toByte(), 'R'.code.toByte(), 'N'.code.toByte(), 'I'.code.toByte(), 'D'.code.toByte(), 1,
        )
        private const val MAX_RECORD_SIZE = 64 * 1024

        /**
         * Succeeds only on Windows with an absolute LOCALAPPDATA; any other case becomes
         * IdentityUnavailableException.
         */
        fun forWindowsUser(): InstallationIdentityStore = try {
            check(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
            val local = Path.of(System.getenv("LOCALAPPDATA") ?: throw IdentityUnavailableException())
            check(local.isAbsolute)
            InstallationIdentityStore(local.resolve("ValviTix/identity"), WindowsUserDpapiProtector())
        } catch (e: Exception) {
            throw IdentityUnavailableException()
        }
    }
}
