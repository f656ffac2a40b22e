package dev.valvitix.core.sources

import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException

class XtreamLiveImporter(private val source: NetworkSource, private val transport: XtreamTransport) {
    private val endpoints = XtreamEndpoints(source.address, source.username, source.password)

    /**
     * Calls run in a fixed order: authenticate, then fetch categories, then stream channels.
     * checkCancelled runs before each request and between array items, so a long list can stop
     * mid-way.
     */
    fun load(checkCancelled: () -> Unit, emit: (PlaylistEntry) -> Unit): PlaylistParseResult {
        source.validate()
        checkCancelled()
        val authenticated = read(XtreamAction.AUTHENTICATE, checkCancelled) { reader ->
            var accepted = false
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "user_info") {
                    val values = objectValues(reader)
                    val status = values["status"]?.lowercase()
                    // The auth value must be "1" or "true". The status is lowercased first, so
                    // "Expired" is refused, while a missing status passes.
                    accepted = values["auth"] in setOf("1", "true") && status !in setOf("expired", "banned", "disabled")
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
            accepted
        }
        // A response without user_info leaves accepted false, so it is rejected here too.
        if (!authenticated) throw XtreamAuthenticationRejected()
        // Categories are optional: I/O or format failures leave the channels ungrouped.
        val categories = runCatching {
            read(XtreamAction.LIVE_CATEGORIES, checkCancelled) { reader ->
                val values = mutableMapOf<String, String>()
                reader.beginArray()
                while (reader.hasNext()) {
                    checkCancelled()
                    val item = objectValues(reader)
                    item["category_id"]?.let { id -> values[id] = item["category_name"].orEmpty() }
                }
                reader.endArray()
                values
            }
        }.getOrElse { failure -> if (failure !is CancellationException && (failure is IOException || failure is IllegalStateException)) emptyMap() else throw failure }
        // mutableMapOf keeps insertion order, so the rank follows server order: ids "7" then "3"
        // give 7→0 and 3→1.
        val categoryPosition = categories.keys.mapIndexed { index, category -> category to index }.toMap()
        return read(XtreamAction.LIVE_STREAMS, checkCancelled) { reader ->
            var accepted = 0L
            var skipped = 0L
            reader.beginArray()
            while (reader.hasNext()) {
                checkCancelled()
                val values = objectValues(reader)
                val id = values["stream_id"]
                // Only all-digit ids are accepted; an id such as "12a", or a missing one, is
                // counted as skipped rather than failing the import.
                if (id == null || !id.matches(Regex("[0-9]+"))) {
                    skipped += 1
                    continue
                }
                val playbackAddress = endpoints.live(id)
                if (URI(playbackAddress).host.isNullOrBlank()) {
                    skipped += 1
                    continue
                }
                // An unknown category_id gives an empty group and a null rank. Catch-up days apply
                // only when tv_archive is exactly "1", and an unparsable duration gives 0.
                emit(
                    PlaylistEntry(
                        name = values["name"].orEmpty().ifBlank { "Channel $id" },
                        group = categories[values["category_id"]].orEmpty(),
                        url = playbackAddress,
                        externalId = "${endpoints.root}|${source.username}|live:$id",
                        icon = values["stream_icon"].orEmpty(),
                        epgId = values["epg_channel_id"].orEmpty(),
                        catchupDays = if (values["tv_archive"] == "1") values["tv_archive_duration"]?.toIntOrNull() ?: 0 else 0,
                        adult = XtreamFields.flagIsAdult(values["is_adult"]),
                        categoryRank = categoryPosition[values["category_id"]],
                    ),
                )
                accepted += 1
            }
            reader.endArray()
            // The result holds the counts of emitted and skipped entries only; the entries
            // themselves went out through emit.
            PlaylistParseResult(accepted, skipped)
        }
    }

    private fun <T> read(action: XtreamAction, checkCancelled: () -> Unit, consume: (StreamingJsonCursor) -> T): T =
        transport.read(XtreamRequest(source, action), checkCancelled = checkCancelled, consume = consume)

    private fun objectValues(reader: StreamingJsonCursor): Map<String, String> = XtreamFields.read(reader)
}
