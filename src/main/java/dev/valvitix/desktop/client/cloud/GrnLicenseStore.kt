package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.valvitix.desktop.client.identity.IdentityProtector
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.PublicKey

/**
 * Encrypted store for the latest signed license envelope (`{payload, signature}`), protected with
 * the identity protector. The plaintext is zeroed after use and writes are atomic, prefixed with
 * the `GRNL` envelope header.
 *
 * The highest revision and the latest clock reading are only kept in memory: an older revision
 * from the server is rejected, and a system clock set back cannot extend a license.
 */
class GrnLicenseStore(
    directory: Path,
    private val protector: IdentityProtector,
    private val device: String,
    private val key: PublicKey = GrnLicense.publicKey(),
) {
    private val record =
        directory.toAbsolutePath().normalize().resolve("license.dpapi")

    /** Decoded cache: loaded lazily, updated atomically with [refresh]. */
    @Volatile
    private var current: GrnLicense? = null

    /** Whether the stored envelope has already been read. */
    @Volatile
    private var loaded = false

    private var anchorNanos = 0L
    private var anchorSeconds = 0L

    /** Current decision: the free fallback when there is nothing verifiable on disk. */
    @Synchronized
    fun decision(): GrnLicense.Decision {
        // Set before reading, so a failed load (missing file, bad header, unprotect or signature
        // failure, other device) is not retried and yields FREE.
        if (!loaded) {
            loaded = true
            current = runCatching {
                read()?.let { GrnLicense.decode(JsonParser.parseString(it).asJsonObject, device, key) }
            }.getOrNull()
            anchorNanos = System.nanoTime()
            anchorSeconds = System.currentTimeMillis() / 1000
        }
        // Wall clock, but never earlier than the anchor advanced by the monotonic clock.
        val effectiveNow = maxOf(
            System.currentTimeMillis() / 1000,
            anchorSeconds + (System.nanoTime() - anchorNanos).coerceAtLeast(0) / 1_000_000_000,
        )
        return current?.decision(effectiveNow) ?: GrnLicense.Decision(GrnLicense.Edition.FREE)
    }

    /**
     * Fetches the license from the server, verifies it, stores it unless it is older than the
     * current one, and confirms the applied revision to the server when needed. Returns true when
     * the revision or plan changed. Errors from fetching or verifying propagate.
     */
    fun refresh(client: GrnCloudClient): Boolean {
        decision()
        val body = client.license()
        val candidate = GrnLicense.decode(body, device, key)
        // An equal revision is accepted so a plan change within it applies. Checking at its own
        // issuedAt rejects inconsistent plan fields before anything is stored.
        if (candidate.revision < (current?.revision ?: -1) || candidate.decision(candidate.issuedAt) == null) {
            return false
        }
        // Only the fields decode reads are persisted.
        write(JsonObject().apply {
            add("payload", body.get("payload"))
            add("signature", body.get("signature"))
        }.toString())
        // A new revision always counts as a change; the same revision only when its plan differs.
        val planChanged = current?.takeIf { it.revision == candidate.revision }?.plan != candidate.plan
        synchronized(this) {
            current = candidate
            loaded = true
            anchorNanos = System.nanoTime()
            // Anchoring at issuedAt lifts a local clock that is behind the issue time.
            anchorSeconds = candidate.issuedAt
        }
        // A missing or non-primitive applied_revision counts as -1, so confirmation is sent.
        val applied = body.getAsJsonObject("license")
            ?.get("applied_revision")
            ?.takeIf(com.google.gson.JsonElement::isJsonPrimitive)
            ?.asLong
            ?: -1L
        if (applied < candidate.revision) {
            // Confirmation failures are ignored; the license is already stored.
            runCatching {
                client.license(JsonObject().apply { addProperty("appliedRevision", candidate.revision) })
            }
        }
        return planChanged
    }

    private fun read(): String? {
        // A symlink is treated as absent.
        if (!Files.isRegularFile(record, LinkOption.NOFOLLOW_LINKS)) return null
        val bytes = Files.readAllBytes(record)
        // Throws IllegalStateException, which decision turns into the free fallback.
        check(bytes.size > ENVELOPE.size && bytes.copyOfRange(0, ENVELOPE.size).contentEquals(ENVELOPE))
        val plain = protector.unprotect(bytes.copyOfRange(ENVELOPE.size, bytes.size))
        try {
            return plain.toString(Charsets.UTF_8)
        } finally {
            plain.fill(0)
        }
    }

    private fun write(payload: String) {
        Files.createDirectories(record.parent)
        val plain = payload.toByteArray(Charsets.UTF_8)
        val protectedBytes = try {
            protector.protect(plain)
        } finally {
            plain.fill(0)
        }
        // The temp file sits in the target directory so the move stays on one filesystem.
        val temp = Files.createTempFile(record.parent, ".license-", ".tmp")
        try {
            Files.write(temp, ENVELOPE + protectedBytes)
            Files.move(
                temp,
                record,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            protectedBytes.fill(0)
            // After a successful move this does nothing; after a failure it removes the temp file.
            Files.deleteIfExists(temp)
        }
    }

    companion object {
        /** Versioned marker 'GRNL' + major 1: the payload is opaque after the fixed-size prefix. */
        private val ENVELOPE = byteArrayOf(0x47, 0x52, 0x4E, 0x4C, 1)
    }
}
