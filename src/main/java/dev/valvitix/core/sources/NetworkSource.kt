/*
 * Describes a remote m3u or Xtream source; validate throws IllegalArgumentException unless the
 * address is an http or https URI with a host.
 */
package dev.valvitix.core.sources

import java.net.URI

data class NetworkSource(
    val kind: String,
    val address: String,
    val username: String = "",
    val password: String = "",
) {
    override fun toString(): String = "NetworkSource($kind, [redacted])"
    fun validate() {
        require(kind in setOf("m3u", "xtream")) { "Unsupported network source kind" }
        val uri = try { URI(address) } catch (_: Exception) { throw IllegalArgumentException("Invalid source address") }
        require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank()) { "Invalid source address" }
        // Xtream credentials must come from the fields, not the address, which may carry no user
        // info, query or fragment.
        if (kind == "xtream") require(uri.userInfo == null && uri.query == null && uri.fragment == null && username.isNotBlank() && password.isNotEmpty()) { "Invalid Xtream source" }
    }
}
