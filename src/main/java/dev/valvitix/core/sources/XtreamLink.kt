package dev.valvitix.core.sources

import java.net.URI
import java.net.URLDecoder

/**
 * Turns a playlist link that carries login details in its query into a network source, or returns
 * null when the link does not fit.
 */
object XtreamLink {
    /**
     * Any exception from parsing, decoding or validate ends in null, because runCatching wraps the
     * whole body.
     */
    fun detect(address: String): NetworkSource? = runCatching {
        val uri = URI(address)
        if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawFragment != null || !uri.rawPath.endsWith("/get.php")) return null
        val query = uri.rawQuery ?: return null
        val pairs = query.split('&').map { pair ->
            val fields = pair.split("=", limit = 2)
            URLDecoder.decode(fields[0], "UTF-8") to URLDecoder.decode(fields.getOrElse(1) { "" }, "UTF-8")
        }
        // Duplicate keys are rejected, because toMap would otherwise keep only the last value.
        if (pairs.map { it.first }.distinct().size != pairs.size) return null
        val values = pairs.toMap()
        if (values.keys.any { it !in setOf("username", "password", "type", "output") }) return null
        // The username must be non-blank, but the password only has to be non-empty.
        if (values["type"] !in setOf("m3u", "m3u_plus") || values["username"].isNullOrBlank() || values["password"].isNullOrEmpty()) return null
        val root = URI(uri.scheme + "://" + uri.rawAuthority + uri.rawPath.removeSuffix("/get.php"))
        NetworkSource("xtream", root.toASCIIString(), values.getValue("username"), values.getValue("password")).also { it.validate() }
    }.getOrNull()
}
