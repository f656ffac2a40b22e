/*
 * Builds a catch-up playback URL for a programme that has already ended, either by filling the
 * playlist entry's template or through Xtream timeshift endpoints. Both paths first reject bad
 * times and programmes outside the entry's catch-up window, counted back from now in whole days.
 */
package dev.valvitix.core.epg

import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.core.sources.XtreamEndpoints
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Catchup {
    fun url(
        item: PlaylistEntry,
        programme: Programme,
        now: Long = System.currentTimeMillis(),
    ): String? {
        if (programme.start < 0 || programme.end <= programme.start || now < 0) return null
        if (item.catchupDays <= 0 || item.catchupTemplate.isBlank()) return null
        // With catchupDays 2, the programme must end by now and start no earlier than now minus
        // 172,800,000 ms; the lower bound is clamped at zero.
        if (programme.end > now || programme.start < (now - item.catchupDays.toLong() * 86_400_000L).coerceAtLeast(0L)) return null
        // Placeholders are filled with epoch seconds; {utc} cannot match inside {utcend} because
        // its closing brace differs.
        val url = item.catchupTemplate
            .replace("{utc}", (programme.start / 1000).toString())
            .replace("{utcend}", (programme.end / 1000).toString())
            .replace("{duration}", ((programme.end - programme.start) / 1000).toString())
        // Any placeholder left unresolved makes the template unusable.
        if ('{' in url || '}' in url) return null
        // Only accept http(s) targets on the same host and port as the stream itself.
        return runCatching {
            val source = URI(item.url)
            val target = URI(url)
            // An omitted port parses as -1, so an omitted port and an explicit 80 do not match;
            // malformed URIs throw and become null.
            url.takeIf { target.scheme in setOf("http", "https") && target.host == source.host && target.port == source.port }
        }.getOrNull()
    }

    fun xtream(
        item: PlaylistEntry,
        programme: Programme,
        endpoints: XtreamEndpoints,
        now: Long = System.currentTimeMillis(),
    ): String? {
        if (programme.start < 0 || programme.end <= programme.start || now < 0) return null
        if (item.catchupDays <= 0 || programme.end > now ||
            programme.start < (now - item.catchupDays.toLong() * 86_400_000L).coerceAtLeast(0L)
        ) return null
        // The id is the text after the last colon, or the whole externalId when there is none; it
        // must be all digits.
        val id = item.externalId.substringAfterLast(':')
        if (!Regex("[0-9]+").matches(id)) return null
        // The start is formatted in UTC as year-month-day:hour-minute.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(programme.start))
        // Duration in whole minutes, rounded up, at least one.
        val minutes = ((programme.end - programme.start) / 60_000 +
            if ((programme.end - programme.start) % 60_000 == 0L) 0 else 1).coerceAtLeast(1)
        // A 90,000 ms programme gives 1 full minute plus 1 for the remainder, so 2.
        return endpoints.timeshift(id, minutes, start)
    }
}
