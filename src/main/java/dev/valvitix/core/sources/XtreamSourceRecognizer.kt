/*
 * Turns an entered address into a source, trying Xtream recognition first and otherwise using a
 * validated m3u source.
 */
package dev.valvitix.core.sources

object XtreamSourceRecognizer {
    fun detect(address: String): NetworkSource? = XtreamLink.detect(address)

    fun sourceForImport(address: String): NetworkSource {
        val normalized = address.trim()
        return detect(normalized) ?: NetworkSource("m3u", normalized).also { it.validate() }
    }
}
