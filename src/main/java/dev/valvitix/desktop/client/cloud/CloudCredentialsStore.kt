package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.valvitix.desktop.client.identity.IdentityProtector
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom

/**
 * The device's cloud credentials: the owner token sent as bearer, the version it enrolled with and
 * a VPN lease still to release, protected like the management receipts. The web key is the
 * installation key shown beside the device ID.
 */
class CloudCredentialsStore(
    directory: Path,
    private val protector: IdentityProtector,
    private val webKey: () -> String,
) {
    data class Credentials(val webKey: String, val ownerToken: String, val enrolledVersion: String?) {
        override fun toString(): String = "Credentials([redacted])"
    }

    private val record = directory.toAbsolutePath().normalize().resolve("cloud-credentials.dpapi")

    /** The owner token is created on first use: 32 random bytes as 64 lowercase hex digits. */
    @Synchronized
    fun get(): Credentials {
        val stored = all()
        val token = stored.get("ownerToken")?.asString ?: run {
            val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
            bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }.also { created ->
                bytes.fill(0)
                write(stored.apply { addProperty("ownerToken", created) })
            }
        }
        return Credentials(webKey(), token, stored.get("enrolledVersion")?.asString)
    }

    @Synchronized
    fun markEnrolled(version: String) {
        write(all().apply { addProperty("enrolledVersion", version) })
    }

    @Synchronized
    fun pendingLease(): String? = all().get("pendingLease")?.asString

    /** Null clears the lease. */
    @Synchronized
    fun savePendingLease(lease: String?) {
        write(all().apply { if (lease == null) remove("pendingLease") else addProperty("pendingLease", lease) })
    }

    private fun all(): JsonObject {
        // A missing record, or a symbolic link in its place, reads as empty.
        if (!Files.isRegularFile(record, LinkOption.NOFOLLOW_LINKS)) return JsonObject()
        val stored = Files.readAllBytes(record)
        check(stored.size > ENVELOPE.size && stored.copyOfRange(0, ENVELOPE.size).contentEquals(ENVELOPE))
        val plain = protector.unprotect(stored.copyOfRange(ENVELOPE.size, stored.size))
        return try {
            JsonParser.parseString(String(plain, Charsets.UTF_8)).asJsonObject
        } finally {
            plain.fill(0)
        }
    }

    private fun write(value: JsonObject) {
        Files.createDirectories(record.parent)
        val plain = value.toString().toByteArray(Charsets.UTF_8)
        val cipher = try {
            protector.protect(plain)
        } finally {
            plain.fill(0)
        }
        // The temporary file sits in the same directory so the move replaces the record atomically.
        val temporary = Files.createTempFile(record.parent, ".credentials-", ".tmp")
        try {
            Files.write(temporary, ENVELOPE + cipher)
            Files.move(temporary, record, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            cipher.fill(0)
            Files.deleteIfExists(temporary)
        }
    }

    private companion object {
        // Header placed in front of the protected payload
        val ENVELOPE = byteArrayOf('G'.code.toByte(), 'R'.code.toByte(), 'N'.code.toByte(), 'C'.code.toByte(), 1)
    }
}
