/*
 * Keeps JSON receipts keyed by their "id" in one protected file, which is read in full on every
 * call and rewritten in full on every put. The public methods are synchronized on the instance,
 * and each one starts from all(), which checks the header, unprotects the payload and parses it.
 * put changes that map and stores it through write(), which protects the text, writes a temporary
 * file and moves it into place. Gson objects keep insertion order, so the earliest entries are the
 * oldest writes. Plaintext byte arrays are zeroed once they have been used.
 */
package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.valvitix.desktop.client.identity.IdentityProtector
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class ManagementReceipts(
    directory: Path,
    private val protector: IdentityProtector,
) {
    private val record = directory.toAbsolutePath().normalize().resolve("management-receipts.dpapi")

    @Synchronized
    fun get(id: String): JsonObject? =
        all().getAsJsonObject(id)?.deepCopy()

    /**
     * Scans in stored order and returns a copy of the first record whose "ack" is missing or not
     * true.
     */
    @Synchronized
    fun unacknowledged(): JsonObject? =
        all().entrySet()
            .map { it.value.asJsonObject }
            .firstOrNull { it.get("ack")?.asBoolean != true }
            ?.deepCopy()

    @Synchronized
    fun put(value: JsonObject) {
        val records = all()
        val id = value["id"].asString
        // Removing before adding moves an existing id to the end, so its position reflects the
        // latest write rather than the first.
        records.remove(id)
        records.add(id, value.deepCopy())
        // Evict the oldest records, sparing the new one and any still running
        while (records.size() > MAX_RECORDS) {
            // If every other record is "running", the loop breaks and the file keeps more than
            // MAX_RECORDS entries.
            val oldest = records.entrySet()
                .firstOrNull { it.key != id && it.value.asJsonObject.get("state")?.asString != "running" }
                ?.key
                ?: break
            records.remove(oldest)
        }
        write(records.toString())
    }

    private fun all(): JsonObject {
        // A missing or non-regular file reads as an empty map, and the first put creates it.
        if (!Files.isRegularFile(record, LinkOption.NOFOLLOW_LINKS)) return JsonObject()
        val stored = Files.readAllBytes(record)
        // A short file or a wrong header throws IllegalStateException instead of being treated as
        // empty.
        check(stored.size > ENVELOPE.size && stored.copyOfRange(0, ENVELOPE.size).contentEquals(ENVELOPE))
        val plain = protector.unprotect(stored.copyOfRange(ENVELOPE.size, stored.size))
        return try {
            JsonParser.parseString(String(plain, Charsets.UTF_8)).asJsonObject
        } finally {
            // Zeroes the unprotected bytes even when parsing throws.
            plain.fill(0)
        }
    }

    private fun write(text: String) {
        Files.createDirectories(record.parent)
        val plain = text.toByteArray(Charsets.UTF_8)
        val cipher = try {
            protector.protect(plain)
        } finally {
            plain.fill(0)
        }
        // The temporary file is created in the target directory so that the atomic move stays on
        // one filesystem.
        val temporary = Files.createTempFile(record.parent, ".receipts-", ".tmp")
        try {
            Files.write(temporary, ENVELOPE + cipher)
            Files.move(temporary, record, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            cipher.fill(0)
            // After a successful move the temporary path is gone, so this removes a file only when
            // writing or moving failed.
            Files.deleteIfExists(temporary)
        }
    }

    companion object {
        const val MAX_RECORDS = 128
        // Header placed in front of the protected payload
        private val ENVELOPE = byteArrayOf('G'.code.toByte(), 'R'.code.toByte(), 'N'.code.toByte(), 'L'.code.toByte(), 1)
    }
}
