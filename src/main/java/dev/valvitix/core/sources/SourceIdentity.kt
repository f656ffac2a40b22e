package dev.valvitix.core.sources

import dev.valvitix.core.util.Hex
import java.security.MessageDigest

object SourceIdentity {
    /**
     * SHA-256 hex of scope, kind and the external id, falling back to the URL when the id is blank.
     */
    fun calculate(scope: String, kind: String, externalId: String, url: String): String {
        // Whitespace-only ids count as blank too, so such entries are keyed by their URL.
        val key = if (externalId.isBlank()) url else externalId
        return Hex.encode(MessageDigest.getInstance("SHA-256").digest((scope + "|" + kind + "|" + key).toByteArray(Charsets.UTF_8)))
    }
}
