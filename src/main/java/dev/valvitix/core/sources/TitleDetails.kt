package dev.valvitix.core.sources

import java.util.Locale

/**
 * Expanded title information fetched on demand from a source's detail endpoints: the plot,
 * runtime, cast and the rest. Text fields are cleaned ([clean]); numeric fields are normalised
 * (a "null" rating, a zero year or an empty duration never materialise). `toString` is redacted.
 */
data class TitleDetails(
    val plot: String? = null,
    val genre: String? = null,
    /** Four-digit year, extracted from the upstream field. */
    val year: String? = null,
    /** Display form, one decimal, locale-independent ("7.2" everywhere). */
    val rating: String? = null,
    /** Canonical "X h Y min"; built from seconds, clock strings or bare minutes. */
    val duration: String? = null,
    val cast: String? = null,
    val director: String? = null,
) {
    override fun toString(): String = "TitleDetails([redacted])"

    companion object {
        /**
         * Plain text only: trimmed, and null-ish placeholders ("null", blank) read as absent.
         */
        private fun clean(value: String?): String? {
            val text = value?.trim()
            return text?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        }

        /**
         * `info` is the vod-info fields block or the series-info fields block, with several
         * aliases accepted per field. Null when nothing usable remains.
         */
        fun fromInfo(info: Map<String, String>): TitleDetails? {
            // For year and cast the first key present wins even when it is blank; plot falls back
            // past a blank value.
            val details = TitleDetails(
                plot = clean(info["plot"]) ?: clean(info["description"]),
                genre = clean(info["genre"]),
                year = year(info["releasedate"] ?: info["releaseDate"] ?: info["release_date"] ?: info["year"]),
                rating = rating(info["rating"]),
                duration = duration(info["duration_secs"], info["duration"], info["episode_run_time"]),
                cast = clean(info["cast"] ?: info["actors"]),
                director = clean(info["director"]),
            )
            // Data class equality compares every field, so this is true only when all seven came
            // out null.
            return details.takeIf { it != TitleDetails() }
        }

        /** First four-digit year in the upstream field ("2014", "2014-08-21", "August 2014" → 2014). */
        fun year(value: String?): String? {
            val text = clean(value) ?: return null
            // The word boundaries stop digits inside longer numbers from matching; only 1900 to
            // 2099 qualify.
            return Regex("\\b(19|20)\\d{2}\\b").find(text)?.value
        }

        /**
         * A comma decimal is accepted ("8,16" gives "8.2"); zero and negative ratings read as
         * absent.
         */
        fun rating(value: String?): String? =
            clean(value)?.replace(',', '.')?.toDoubleOrNull()
                ?.takeIf { it > 0.0 }
                ?.let { String.format(Locale.ROOT, "%.1f", it) }

        /** "2 h 31 min" / "45 min" / "1 h" — seconds first, then clock, then bare minutes. */
        fun duration(seconds: String?, clock: String?, minutes: String?): String? {
            // Seconds take priority; zero, negative or unparsable values fall through to the clock
            // form.
            val total = clean(seconds)?.toLongOrNull()?.takeIf { it > 0 }
                ?: clean(clock)?.let { text -> // H:MM or H:MM:SS
                    val parts = text.split(':').map { it.trim().toLongOrNull() ?: return@let null }
                    val clockSeconds = when (parts.size) {
                        2 -> parts[0] * 3600 + parts[1] * 60
                        // "1:30:00" gives 5400 seconds, shown as "1 h 30 min".
                        3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
                        else -> null
                    }
                    clockSeconds?.takeIf { it > 0 }
                }
                ?: clean(minutes)?.toLongOrNull()?.takeIf { it > 0 }?.times(60)
                ?: return null
            val hours = total / 3600
            // Leftover seconds are dropped: 9059 seconds gives 2 h and 30 min.
            val rest = (total % 3600) / 60
            // Anything under a minute, such as 30 seconds, is shown as "1 min".
            return when {
                hours > 0 && rest > 0 -> "$hours h $rest min"
                hours > 0 -> "$hours h"
                else -> "${rest.coerceAtLeast(1)} min"
            }
        }
    }
}
