/*
 * Reads an M3U channel playlist line by line, turns each URL line into a PlaylistEntry passed to
 * emit, and returns how many URLs were accepted or rejected. #EXTINF and #EXTGRP lines set a
 * pending name, attribute map and group, which apply to the next URL line and are then cleared.
 * HTML pages and HLS media manifests abort parsing with the nested exception types. checkCancelled
 * runs before every line, so it can stop parsing by throwing.
 */
package dev.valvitix.core.sources

import java.io.BufferedReader
import java.io.IOException
import java.net.URI
import java.security.MessageDigest

class M3uParser {
    class HlsManifest : IOException()
    class MixedManifest : IOException("Mixed channel playlist and HLS directives")
    /**
     * blocked is true when the first HTML line plus up to 4096 further characters contain one of
     * the access-blocked phrases.
     */
    class HtmlResponse(val blocked: Boolean) : IOException()

    fun parse(reader: BufferedReader, baseUrl: String? = null, checkCancelled: () -> Unit = {}, emit: (PlaylistEntry) -> Unit): ParseResult {
        var valid = 0L; var invalid = 0L
        var name: String? = null; var group = ""; var attrs: Map<String, String> = emptyMap()
        while (true) {
            checkCancelled()
            val raw = reader.readLine() ?: break
            // Trimming first and then dropping a byte-order mark lets a BOM-prefixed first line
            // still match the tag checks below.
            val line = raw.trim().removePrefix("\uFEFF")
            if (line.startsWith("<!doctype html", true) || line.startsWith("<html", true)) {
                val buffer = CharArray(4096)
                val count = reader.read(buffer)
                val sample = line.take(4096) + if (count > 0) String(buffer, 0, count) else ""
                throw HtmlResponse(sample.contains("acceso bloqueado", true) || sample.contains("access blocked", true))
            }
            // HLS directives mean a media manifest, not a channel list
            if (line.startsWith("#EXT-X-", true)) {
                // Entries already emitted are not withdrawn; the file is only reported as mixing
                // both kinds.
                if (valid > 0) throw MixedManifest()
                throw HlsManifest()
            }
            if (line.startsWith("#EXTINF:", true)) {
                name = title(line)
                // Keys are lowercased but values kept as written, so tvg-ID="a" becomes "tvg-id"
                // to "a"; a repeated key keeps its last value.
                attrs = Regex("""([a-zA-Z0-9_-]+)="([^"]*)"""").findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                // A later #EXTGRP line before the URL overrides this group.
                group = Regex("""group-title="([^"]*)"""", RegexOption.IGNORE_CASE).find(line)?.groupValues?.get(1).orEmpty()
            } else if (line.startsWith("#EXTGRP:", true)) group = line.substringAfter(':').trim()
            else if (line.isNotBlank() && !line.startsWith("#")) {
                val url = resolve(line, baseUrl)
                if (url == null) invalid += 1 else {
                    valid += 1
                    // type wins over tvg-type; tvg-type="VOD" maps to "movie", and any other or
                    // missing value maps to "live".
                    val mediaType = (attrs["type"] ?: attrs["tvg-type"]).orEmpty().lowercase().let {
                        when (it) { "movie", "film", "vod" -> "movie"; "episode" -> "episode"; else -> "live" }
                    }
                    val seriesName = attrs["series-title"].orEmpty()
                    // A 64-character hex SHA-256 of base URL and series title, so episodes of one
                    // series from the same base URL share a parent key.
                    val seriesKey = if (mediaType == "episode" && seriesName.isNotBlank()) {
                        MessageDigest.getInstance("SHA-256")
                            .digest("${baseUrl.orEmpty()}|$seriesName".toByteArray(Charsets.UTF_8))
                            .joinToString("") { "%02x".format(it) }
                    } else ""
                    // An unnamed third valid entry is called "Channel 3"; non-numeric season,
                    // episode or catchup-days become 0, and adult needs is-adult exactly "1".
                    emit(PlaylistEntry(name?.takeIf { it.isNotBlank() } ?: "Channel $valid", group, url, mediaType, icon = attrs["tvg-logo"].orEmpty(), parent = seriesKey, season = attrs["season"]?.toIntOrNull() ?: 0, episode = attrs["episode"]?.toIntOrNull() ?: 0, parentName = seriesName, epgId = attrs["tvg-id"].orEmpty(), catchupDays = attrs["catchup-days"]?.toIntOrNull() ?: 0, catchupTemplate = attrs["catchup-source"].orEmpty(), adult = attrs["is-adult"] == "1"))
                }
                // Reset even when the URL was invalid, so metadata never leaks onto the following
                // URL.
                name = null; group = ""; attrs = emptyMap()
            }
        }
        return ParseResult(valid, invalid)
    }

    /**
     * Returns the text after the first comma outside double quotes, so #EXTINF:-1
     * tvg-name="a,b",News gives "News"; empty when there is no such comma.
     */
    private fun title(line: String): String {
        var quoted = false
        for (index in line.indices) {
            if (line[index] == '"') quoted = !quoted
            if (line[index] == ',' && !quoted) return line.substring(index + 1).trim()
        }
        return ""
    }

    /**
     * Relative lines need baseUrl, else null; only http, https or rtsp with a host pass, and any
     * exception, including from a malformed base URL, counts as invalid.
     */
    private fun resolve(line: String, baseUrl: String?): String? = try {
        val parsed = URI(line)
        val resolved = if (parsed.isAbsolute) parsed else baseUrl?.let(::URI)?.resolve(parsed) ?: return null
        if (resolved.scheme.lowercase() in setOf("http", "https", "rtsp") && !resolved.host.isNullOrBlank()) resolved.toASCIIString() else null
    } catch (_: Throwable) {
        null
    }
}
