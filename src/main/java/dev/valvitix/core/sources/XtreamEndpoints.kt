package dev.valvitix.core.sources

import java.net.URLEncoder

/**
 * Builds API, stream and XMLTV URLs from Xtream coordinates. Credentials are URL-encoded and the
 * URL text is built by straight concatenation.
 */
class XtreamEndpoints(address: String, private val username: String, private val password: String) {
    /**
     * Trailing slashes are stripped so the path joins never produce "//".
     */
    val root: String = address.trimEnd('/')
    /**
     * URLEncoder form-encodes a space as "+", which means a space only in queries, so "%20" is
     * used instead.
     */
    private fun encodeParam(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    fun api(action: String? = null): String {
        val suffix = if (action == null) "" else "&action=$action"
        return "$root/player_api.php?username=${encodeParam(username)}&password=${encodeParam(password)}$suffix"
    }

    fun live(id: String): String =
        "$root/live/${encodeParam(username)}/${encodeParam(password)}/$id.ts"

    fun xmltv(): String = "$root/xmltv.php?username=${encodeParam(username)}&password=${encodeParam(password)}"

    fun movie(id: String, extension: String): String =
        "$root/movie/${encodeParam(username)}/${encodeParam(password)}/$id.$extension"

    fun episode(id: String, extension: String): String =
        "$root/series/${encodeParam(username)}/${encodeParam(password)}/$id.$extension"

    // Catch-up: duration in minutes, then the start segment, then the stream id with its .ts extension.
    fun timeshift(id: String, minutes: Long, start: String): String =
        "$root/timeshift/${encodeParam(username)}/${encodeParam(password)}/" +
            "$minutes/$start/$id.ts"

    override fun toString(): String = "XtreamEndpoints([redacted])"

    companion object {
        /**
         * The XMLTV URL guessed from an Xtream/M3U source, without any request. The source is
         * validated first; null when it is not recognisably Xtream or fails validation.
         */
        fun xmltvCandidate(source: NetworkSource): String? = runCatching {
            val xtream = when (source.kind) {
                "xtream" -> source
                "m3u" -> XtreamLink.detect(source.address) ?: return null
                else -> return null
            }
            xtream.validate()
            XtreamEndpoints(xtream.address, xtream.username, xtream.password).xmltv()
        }.getOrNull()

        fun api(request: XtreamRequest): String {
            // MOVIE_INFO with id 42 gives "get_vod_info&vod_id=42"; AUTHENTICATE gives no action
            // parameter.
            val params = request.action.wireAction?.let { wireAction ->
                request.action.numericIdParameter?.let { idName -> "$wireAction&$idName=${request.numericId}" } ?: wireAction
            }
            return with(request.source) { XtreamEndpoints(address, username, password).api(params) }
        }
    }
}
