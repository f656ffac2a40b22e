/*
 * Turns short language tags read from native memory into Spanish display names and base language
 * codes. nativeText reads a bounded, printable ASCII string. label checks the tag's shape, maps
 * three-letter codes to two-letter ones, checks script and region against allowlists and renders
 * the result through Locale. code reuses label as a validity check and returns only the language.
 * Unrecognised input yields null.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Pointer
import java.util.Locale

internal object TrackLanguageLabels {
    private val displayLocale = Locale.forLanguageTag("es")
    private val languages = Locale.getISOLanguages().toSet()
    private val countries = Locale.getISOCountries().toSet()
    /**
     * Maps each three-letter ISO code back to its two-letter language, then adds alternate forms
     * such as "ger". Because of "+", the listed entries win on any key clash.
     */
    private val aliases = languages.associateBy { Locale.forLanguageTag(it).isO3Language } + mapOf(
        "fre" to "fr",
        "ger" to "de",
        "dut" to "nl",
        "cze" to "cs",
        "rum" to "ro",
        "gre" to "el",
        "wel" to "cy",
        "chi" to "zh",
        "per" to "fa",
        "slo" to "sk",
        "alb" to "sq",
        "arm" to "hy",
        "baq" to "eu",
        "bur" to "my",
        "geo" to "ka",
        "ice" to "is",
        "mac" to "mk",
        "may" to "ms",
        "tib" to "bo",
    )
    private val scripts = setOf(
        "Latn", "Cyrl", "Arab", "Hans", "Hant", "Deva", "Hebr", "Jpan", "Kore",
        "Grek", "Thai", "Beng", "Guru", "Taml", "Telu",
    )
    private val regions = setOf(
        "001", "002", "005", "009", "013", "019", "021", "142", "150", "419",
    )

    fun fromNative(pointer: Pointer?): String? = nativeText(pointer)?.let(::label)

    fun codeFromNative(pointer: Pointer?): String? = nativeText(pointer)?.let(::code)

    /**
     * Reads at most 40 bytes. It returns null for any byte outside 0x21–0x7E, which includes
     * spaces, and when no terminator appears within those 40 bytes.
     */
    private fun nativeText(pointer: Pointer?): String? {
        pointer ?: return null
        val value = StringBuilder()
        for (index in 0 until 40) {
            val character = pointer.getByte(index.toLong()).toInt() and 0xFF
            if (character == 0) return value.toString()
            if (character !in 0x21..0x7E) return null
            value.append(character.toChar())
        }
        return null
    }

    fun code(tag: String): String? {
        // Because label runs first, a tag with a bad region, such as "en-XX", yields null even
        // though "en" is valid.
        label(tag) ?: return null
        val base = tag.replace('_', '-').split('-')[0].lowercase(Locale.ROOT)
        return base.takeIf { it in languages } ?: aliases[base]
    }

    fun label(tag: String): String? {
        // Accepts a 2–3 letter language, an optional 4-letter script and an optional 2-letter or
        // 3-digit region, joined by - or _. Examples are "pt_BR", "zh-Hant-TW" and "es-419".
        if (!Regex("[A-Za-z]{2,3}(?:[-_][A-Za-z]{4})?(?:[-_](?:[A-Za-z]{2}|[0-9]{3}))?")
                .matches(tag)
        ) return null
        val parts = tag.replace('_', '-').split('-')
        val base = parts[0].lowercase(Locale.ROOT)
        val language = base.takeIf { it in languages } ?: aliases[base] ?: return null
        var script = ""
        var region = ""
        for (part in parts.drop(1)) {
            if (part.length == 4) {
                // Converts the script to title case before the allowlist check, so "HANT" becomes
                // "Hant".
                val candidate = part.lowercase(Locale.ROOT).replaceFirstChar { it.uppercaseChar() }
                if (candidate !in scripts) return null
                script = candidate
            } else {
                val candidate = part.uppercase(Locale.ROOT)
                // The region must be an ISO country or one of the listed numeric area codes.
                if (candidate !in countries && candidate !in regions) return null
                region = candidate
            }
        }
        return Locale.Builder()
            .setLanguage(language)
            .apply { if (script.isNotEmpty()) setScript(script) }
            .apply { if (region.isNotEmpty()) setRegion(region) }
            .build()
            .getDisplayName(displayLocale)
            .replaceFirstChar { it.uppercaseChar() }
    }
}
