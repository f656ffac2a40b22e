/*
 * Fetches a small JSON update manifest and reports whether it offers a newer version, along with
 * its download page. check opens the connection, caps the body and passes the text to parse. parse
 * checks both string fields and the page URL, then asks newer to compare the versions. Any
 * exception inside check, including a failed require, makes check return null.
 */
package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URI

object GrnUpdates {
    const val ENDPOINT = "https://vendor.example/downloads/windows/latest.json"

    data class Available(val version: String, val page: String)

    fun check(current: String, endpoint: String = ENDPOINT): Available? = runCatching {
        val connection = (URI(endpoint).toURL().openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so any 3xx reply counts as non-200 and yields null.
            instanceFollowRedirects = false
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Cache-Control", "no-store")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
            // Reads one byte past the limit so an oversized body is rejected.
            val bytes = connection.inputStream.use { it.readNBytes(4_097) }
            require(bytes.size <= 4_096)
            parse(String(bytes, Charsets.UTF_8), current)
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    internal fun parse(body: String, current: String): Available? {
        val root = JsonParser.parseString(body).asJsonObject
        val version = root.parseString("version")
        val page = root.parseString("page")
        require(version.length in 1..14)
        // The page must be 1 to 2048 characters long and contain no control characters below 32
        // and no DEL.
        require(page.length in 1..2_048 && page.all { it.code >= 32 && it.code != 127 })
        val uri = URI(page)
        require(
            uri.scheme == "https" &&
                uri.host == "vendor.example" &&
                uri.rawUserInfo == null &&
                uri.port in setOf(-1, 443),
        )
        return page.takeIf { newer(version, current) }?.let { Available(version, it) }
    }

    private fun JsonObject.parseString(name: String): String {
        val value = get(name)
        require(value != null && value.isJsonPrimitive && value.asJsonPrimitive.isString)
        return value.asString
    }

    internal fun newer(candidate: String, current: String): Boolean {
        val pattern = Regex("""(\d{1,4})\.(\d{1,4})\.(\d{1,4})""")
        val next = pattern.matchEntire(candidate)?.groupValues?.drop(1)?.map(String::toInt)
            ?: return false
        // The installed version may carry a "windows-" prefix. If either string is not exactly
        // three dot-separated numbers of one to four digits each, the result is false.
        val installed = pattern.matchEntire(current.removePrefix("windows-"))?.groupValues
            ?.drop(1)
            ?.map(String::toInt)
            ?: return false
        // The first differing component decides; equal versions are not newer.
        return next.indices.firstNotNullOfOrNull { index ->
            (next[index] != installed[index]).takeIf { it }?.let { next[index] > installed[index] }
        } ?: false
    }
}
