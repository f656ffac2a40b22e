package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject
import dev.valvitix.desktop.client.identity.IdentityProtector
import java.nio.file.Path
import java.security.SecureRandom

/**
 * The device's cloud credentials: the owner token sent as bearer, the version it enrolled with and
 * a VPN lease still to release. The web key is the installation key shown beside the device ID.
 */
class CloudCredentialsStore(
    directory: Path,
    protector: IdentityProtector,
    private val webKey: () -> String,
) {
    data class Credentials(val webKey: String, val ownerToken: String, val enrolledVersion: String?) {
        override fun toString(): String = "Credentials([redacted])"
    }

    /** One record, kept like the management receipts: protected, written atomically. */
    private val record = ManagementReceipts(directory.resolve("credentials"), protector)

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

    private fun all(): JsonObject = record.get(ID) ?: JsonObject().apply { addProperty("id", ID) }

    private fun write(value: JsonObject) = record.put(value)

    private companion object {
        const val ID = "credentials"
    }
}
