/*
 * Produces the JSON snapshot of saved lists, plus a SHA-256 fingerprint for each list. For m3u and
 * xtream lists the fingerprint covers the kind, address, username, password and name. Other lists
 * are fingerprinted as "file" with their id in the address slot and empty credentials. build turns
 * at most the first 100 records into rows. Each row carries that fingerprint, a generation derived
 * from it, and source details for network lists only. catalogReady is the usual predicate supplied
 * to build, and it reports whether a list's repository root holds current.dpapi.
 */
package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import dev.valvitix.desktop.client.SavedListRecord
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.MessageDigest

object ManagementSnapshot {
    /**
     * A null name hashes exactly like an empty name.
     */
    fun fingerprint(kind: String, address: String, username: String, password: String, name: String?): String {
        val hash = MessageDigest.getInstance("SHA-256")
        // Each part is length-prefixed so that boundaries between parts are unambiguous
        listOf("GRN-Connection-v1", kind, address, username, password, name.orEmpty()).forEach { part ->
            val bytes = part.toByteArray(Charsets.UTF_8)
            // ByteBuffer writes big-endian by default, so a two-byte part such as "ab" is preceded
            // by 00 00 00 02.
            hash.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
            hash.update(bytes)
        }
        // Masking to 0..255 and padding to two digits turns byte -1 into "ff", which always gives
        // 64 lowercase hex characters.
        return hash.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    fun fingerprint(record: SavedListRecord): String {
        val source = record.source
        return if (source.kind in setOf("m3u", "xtream")) {
            fingerprint(source.kind, source.address, source.username, source.password, record.name)
        } else {
            // Two file lists with the same id and name get the same fingerprint.
            fingerprint("file", record.id, "", "", record.name)
        }
    }

    fun build(lists: List<SavedListRecord>, limit: Int?, catalogReady: (SavedListRecord) -> Boolean): JsonObject {
        val rows = JsonArray()
        // Lists past the hundredth are left out of the snapshot without any marker.
        lists.take(100).forEach { record ->
            val source = record.source
            val isNetwork = source.kind in setOf("m3u", "xtream")
            val fingerprint = fingerprint(record)
            rows.add(JsonObject().apply {
                addProperty("id", record.id)
                // The generation is "w-" followed by the first 24 hex characters, which is 96 bits
                // of the hash.
                addProperty("generation", "w-${fingerprint.take(24)}")
                addProperty("name", record.name)
                addProperty("customName", record.name)
                addProperty("format", when (source.kind) { "m3u" -> "M3U"; "xtream" -> "XTREAM"; else -> "FILE" })
                addProperty("needsLoading", false)
                addProperty("catalogReady", catalogReady(record))
                if (isNetwork) {
                    add("source", JsonObject().apply {
                        addProperty("kind", source.kind)
                        addProperty("address", source.address)
                        addProperty("username", source.username)
                        addProperty("password", source.password)
                    })
                } else add("source", JsonNull.INSTANCE)
                addProperty("fingerprint", fingerprint)
            })
        }
        return JsonObject().apply {
            add("lists", rows)
            // A null limit is written as an explicit JSON null rather than being omitted.
            if (limit == null) add("limit", JsonNull.INSTANCE) else addProperty("limit", limit)
            addProperty("deferredConnections", true)
            addProperty("pendingLocal", false)
        }
    }

    fun catalogReady(record: SavedListRecord): Boolean =
        runCatching { Files.exists(record.repositoryRoot.resolve("current.dpapi")) }.getOrDefault(false)
}
