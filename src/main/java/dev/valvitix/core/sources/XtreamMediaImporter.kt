/*
 * Imports movie or series listings from an Xtream source, and fetches one title's details or a
 * series' episodes on demand. load reads the category list first, so each stream can carry its
 * category name and rank. It then reads the stream listing and either emits each entry at once or,
 * when newestFirst is set, buffers and sorts entries by date before emitting them. details and
 * episodes recover the numeric id from the end of an externalId built here as
 * root|username|kind:id. checkCancelled is polled once per item, so a caller can abort a long
 * read.
 */
package dev.valvitix.core.sources

class XtreamMediaImporter(
    private val source: NetworkSource,
    private val transport: XtreamTransport,
    private val newestFirst: Boolean = true,
) {
    private val endpoints = XtreamEndpoints(source.address, source.username, source.password)

    /**
     * Each call is wrapped in an XtreamRequest, whose constructor rejects an id that is missing or
     * not numeric for actions that need one, and rejects any id for actions that take none.
     */
    private fun <T> read(action: XtreamAction, id: String? = null, check: () -> Unit, consume: (StreamingJsonCursor) -> T): T =
        transport.read(XtreamRequest(source, action, id), checkCancelled = check, consume = consume)

    private fun objectValues(reader: StreamingJsonCursor): Map<String, String> = XtreamFields.read(reader)

    fun load(kind: String, checkCancelled: () -> Unit, emit: (PlaylistEntry) -> Unit): PlaylistParseResult {
        // Any other kind throws IllegalArgumentException before any request is made.
        require(kind in setOf("movie", "series"))
        val dated = ArrayList<Pair<Long, PlaylistEntry>>()
        // Keeps category ids in the order they first appear; a repeated id keeps its first
        // position but takes the last name seen.
        val categoryOrder = LinkedHashMap<String, String>()
        val categoryRanks = read(
            action = if (kind == "movie") XtreamAction.MOVIE_CATEGORIES else XtreamAction.SERIES_CATEGORIES,
            check = checkCancelled,
        ) { reader ->
            reader.beginArray()
            while (reader.hasNext()) {
                checkCancelled()
                val item = objectValues(reader)
                item["category_id"]?.let { categoryOrder[it] = item["category_name"].orEmpty() }
            }
            reader.endArray()
            // The rank is the position in first-seen order, so ids 7, 3, 7 give 7→0 and 3→1.
            categoryOrder.keys.withIndex().associate { (rank, id) -> id to rank }
        }

        val result = read(
            action = if (kind == "movie") XtreamAction.MOVIE_STREAMS else XtreamAction.SERIES,
            check = checkCancelled,
        ) { reader ->
            var valid = 0L
            var skipped = 0L
            reader.beginArray()
            while (reader.hasNext()) {
                checkCancelled()
                val item = objectValues(reader)
                // Items whose id is missing or not purely numeric are only counted as skipped and
                // produce no entry.
                val id = item[if (kind == "movie") "stream_id" else "series_id"]
                    ?.takeIf { it.matches(Regex("[0-9]+")) }
                if (id == null) {
                    skipped += 1
                    continue
                }
                val rawExtension = item["container_extension"].orEmpty()
                // A missing or non-alphanumeric extension falls back to mp4; series urls point at
                // the info endpoint and ignore it.
                val extension = rawExtension.takeIf { it.matches(Regex("[a-zA-Z0-9]+")) } ?: "mp4"
                val playbackUrl = if (kind == "series") {
                    endpoints.api("get_series_info&series_id=$id")
                } else {
                    endpoints.movie(id, extension)
                }
                val entry = PlaylistEntry(
                    name = item["name"].orEmpty().ifBlank { "Content $id" },
                    group = item["category_id"]?.let(categoryOrder::get).orEmpty(),
                    url = playbackUrl,
                    kind = kind,
                    externalId = endpoints.root + "|" + source.username + "|" + kind + ":" + id,
                    icon = item[if (kind == "series") "cover" else "stream_icon"].orEmpty(),
                    adult = XtreamFields.flagIsAdult(item["is_adult"]),
                    categoryRank = item["category_id"]?.let(categoryRanks::get),
                )
                val requestedDate = item[if (kind == "series") "last_modified" else "added"]
                val fallbackDate = item[if (kind == "series") "added" else "last_modified"]
                // Series prefer last_modified and movies prefer added, each falling back to the
                // other field. A missing or non-numeric value becomes 0, and negative values are
                // clamped to 0, so " -12" gives 0 and the entry sorts last.
                val added = (requestedDate ?: fallbackDate)?.trim()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                if (newestFirst) dated += added to entry else emit(entry)
                valid += 1
            }
            reader.endArray()
            PlaylistParseResult(valid, skipped)
        }
        // Entries are held back while reading and emitted newest first once the listing is complete.
        if (newestFirst) {
            // The sort is stable, so entries with equal dates keep their listing order.
            dated.sortByDescending { it.first }
            dated.forEach {
                checkCancelled()
                emit(it.second)
            }
        }
        return result
    }

    fun synopsis(entry: PlaylistEntry, checkCancelled: () -> Unit): String? =
        details(entry, checkCancelled)?.plot

    fun details(entry: PlaylistEntry, checkCancelled: () -> Unit): TitleDetails? {
        require(entry.kind == "movie" || entry.kind == "series")
        // The id is whatever follows the last colon of externalId; if it is not numeric, require
        // throws.
        val id = entry.externalId.substringAfterLast(':')
        require(id.matches(Regex("[0-9]+")))
        return read(
            action = if (entry.kind == "movie") XtreamAction.MOVIE_INFO else XtreamAction.SERIES_INFO,
            id = id,
            check = checkCancelled,
        ) { reader ->
            var details: TitleDetails? = null
            reader.beginObject()
            while (reader.hasNext()) {
                checkCancelled()
                // Only an object-valued info field is read. A later info replaces an earlier one,
                // and a response without info yields null.
                if (reader.nextName() == "info" && reader.peek() == JsonValueKind.OBJECT) {
                    details = TitleDetails.fromInfo(objectValues(reader))
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
            details
        }
    }

    fun episodes(series: PlaylistEntry, checkCancelled: () -> Unit, emit: (PlaylistEntry) -> Unit): Long {
        require(series.kind == "series")
        val id = series.externalId.substringAfterLast(':')
        require(id.matches(Regex("[0-9]+")))
        return read(XtreamAction.SERIES_INFO, id, checkCancelled) { reader ->
            var total = 0L
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() != "episodes") {
                    reader.skipValue()
                    continue
                }
                reader.beginObject()
                while (reader.hasNext()) {
                    // Season keys that are not integers are placed in season 0.
                    val season = reader.nextName().toIntOrNull() ?: 0
                    reader.beginArray()
                    while (reader.hasNext()) {
                        checkCancelled()
                        val episode = objectValues(reader)
                        // Episodes without a numeric id are dropped and are not counted in the
                        // total.
                        val episodeId = episode["id"]?.takeIf { it.matches(Regex("[0-9]+")) } ?: continue
                        val extension = episode["container_extension"].orEmpty()
                            .takeIf { it.matches(Regex("[a-zA-Z0-9]+")) } ?: "mp4"
                        emit(
                            PlaylistEntry(
                                name = episode["title"].orEmpty().ifBlank { "Episode $episodeId" },
                                group = series.group,
                                url = endpoints.episode(episodeId, extension),
                                kind = "episode",
                                externalId = endpoints.root + "|" + source.username + "|episode:" + episodeId,
                                icon = series.icon,
                                parent = series.identity(),
                                season = season,
                                episode = episode["episode_num"]?.toIntOrNull() ?: 0,
                                scope = series.scope,
                                adult = series.adult || XtreamFields.flagIsAdult(episode["is_adult"]),
                            ),
                        )
                        total += 1
                    }
                    reader.endArray()
                }
                reader.endObject()
            }
            reader.endObject()
            total
        }
    }
}
