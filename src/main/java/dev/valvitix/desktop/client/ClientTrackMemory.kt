package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties

/**
 * Remembers the chosen audio and subtitle languages per title, stored in a
 * properties file.
 */
class ClientTrackMemory(
    private val file: Path? = runCatching {
        /**
         * If the user base cannot be resolved, file is null: reads find nothing and writes are
         * skipped.
         */
        SavedListRegistry.windowsUserBase().resolve("track-memory.properties")
    }.getOrNull()
) {
    /**
     * What the player remembered for one title. The audio track and the
     * subtitle track are stored apart.
     *
     * @property audio the remembered audio language; null=never chosen here
     * @property subtitles the remembered subtitle language, or [ClientTrackMemory.OFF]
     *   when subtitles were deliberately switched off
     */
    data class Entry(
        val audio: String? = null,
        val subtitles: String? = null
    ) {
        val isEmpty: Boolean get() = audio == null && subtitles == null
    }

    /**
     * What has been chosen for this title before, if anything.
     */
    @Synchronized
    fun get(key: String): Entry? {
        // Reading does not move the key in the order, so only changes refresh recency.
        val value = load().getProperty(key)
        // Returns null for an empty value and for one whose parts all fail validation.
        return decode(value ?: return null)
    }

    /**
     * Remember the audio choice; the subtitle choice stays untouched.
     */
    @Synchronized
    fun rememberAudio(key: String, language: String?) {
        update(key) { it.copy(audio = language) }
    }

    /**
     * Remember the subtitle choice, [ClientTrackMemory.OFF] included.
     */
    @Synchronized
    fun rememberSubtitles(key: String, subtitles: String?) {
        update(key) { it.copy(subtitles = subtitles) }
    }

    /**
     * Deletes the memory file.
     */
    @Synchronized
    fun clear() {
        runCatching { file?.let(Files::deleteIfExists) }
    }

    private fun update(key: String, change: (Entry) -> Entry) {
        val properties = load()
        // A missing or undecodable entry starts from an empty Entry, so a single-sided change
        // stays valid.
        val current = decode(properties.getProperty(key)) ?: Entry()
        val changed = change(current)
        // An entry with neither side set is removed rather than stored as "a=;s=".
        if (changed.isEmpty) {
            properties.remove(key)
        } else {
            properties.setProperty(key, encode(changed))
        }

        // Keys are hex digests, so they can never collide with the "_order" key.
        val remaining = nextOrder(
            order = properties.getProperty(ORDER, "").split("\n"),
            key = key,
            present = !changed.isEmpty,
            limit = LIMIT
        )
        // Evicted titles leave the file too, so it holds at most LIMIT titles plus the order key.
        remaining.second.forEach { properties.remove(it) }
        properties.setProperty(ORDER, remaining.first.joinToString("\n"))
        save(properties)
    }

    private fun load(): Properties {
        val properties = Properties()
        // An unreadable file counts as empty; the next save replaces it.
        runCatching {
            val target = file
            if (target != null && Files.isRegularFile(target)) {
                Files.newBufferedReader(target).use(properties::load)
            }
        }
        return properties
    }

    private fun save(properties: Properties) {
        runCatching {
            val target = file ?: return
            Files.createDirectories(target.parent)
            // The temp file sits in the target's directory so ATOMIC_MOVE stays on one file system
            // and readers never see a partial file.
            val temporary = Files.createTempFile(target.parent, ".track-memory-", ".tmp")
            try {
                Files.newBufferedWriter(temporary).use { writer -> properties.store(writer, null) }
                Files.move(
                    temporary,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } finally {
                // After a successful move the temp file is gone and this does nothing; on failure
                // it removes the leftover.
                Files.deleteIfExists(temporary)
            }
        }
    }

    companion object {
        /**
         * The subtitle value meaning "remembered as switched off".
         * Distinguishable from "never chosen" (null).
         */
        const val OFF = "off"

        /** Property key holding the order of the remembered titles. */
        private const val ORDER = "_order"

        /** Upper limit for remembered titles. */
        const val LIMIT = 300

        /**
         * The storage key for a title. Episodes group by their scope and
         * series, everything else by kind and identity.
         */
        fun key(entry: PlaylistEntry): String {
            // Every episode with the same scope and parent shares one key, so a choice carries
            // across the series.
            val material = if (entry.kind == "episode" && entry.parent.isNotEmpty()) {
                "e:${entry.scope}:${entry.parent}"
            } else {
                "${entry.kind}:${entry.identity()}"
            }
            // SHA-256 yields 64 hex characters, needing no escaping as a property key.
            return hash(material)
        }

        private fun hash(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }

        /**
         * Computes the new order: the key moves to the end, the oldest keys
         * that no longer fit in [limit] leave.
         *
         * @param order the current order, oldest first
         * @return the new order and the keys to be removed
         */
        fun nextOrder(
            order: List<String>,
            key: String,
            present: Boolean,
            limit: Int
        ): Pair<List<String>, List<String>> {
            // Example: order [a, b, c], key b, present, limit 2 gives [a, c, b], then removes a
            // and leaves [c, b].
            val next = order.filter { it.isNotEmpty() && it != key }.toMutableList()
            if (present) next.add(key)
            val removed = mutableListOf<String>()
            while (next.size > limit) removed.add(next.removeAt(0))
            return next to removed
        }

        /**
         * A null side encodes as empty, e.g. "a=en;s=".
         */
        fun encode(entry: Entry): String =
            "a=${entry.audio.orEmpty()};s=${entry.subtitles.orEmpty()}"

        fun decode(value: String?): Entry? {
            if (value == null || value.isEmpty()) return null
            val parts = value.split(';').mapNotNull { part ->
                val bits = part.split('=', limit = 2)
                if (bits.size == 2) bits[0] to bits[1] else null
            }.toMap()
            val decoded = Entry(
                audio = parts["a"]?.takeIf(::clean),
                subtitles = parts["s"]?.takeIf(::clean)
            )
            return decoded.takeIf { !it.isEmpty }
        }

        /**
         * An empty part means "not decided"; everything that is not a
         * language code does not belong in it.
         */
        private fun clean(value: String): Boolean =
            value.isNotEmpty() && value.length <= 12 &&
                value.all { it.isLetterOrDigit() || it == '-' }
    }
}
