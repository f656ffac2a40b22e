/*
 * Turns JSON replies from the cloud client into VPN location lists, connection profiles and
 * sharing state, and maps failures to user-facing Spanish messages. Each parser reads a Gson
 * JsonObject. catalog and sharing quietly drop malformed entries, while profile throws when a
 * required field is missing or fails its pattern. The three nested classes return fixed toString
 * texts, so credentials and labels stay out of logs. Calls keep no state between them.
 */
package dev.valvitix.desktop.client.vpn

import com.google.gson.JsonObject
import dev.valvitix.desktop.client.I18n
import dev.valvitix.desktop.client.cloud.GrnCloudClient
import java.io.IOException

object VpnContract {
    class Profile(
        val config: String,
        val username: String,
        val password: String,
        val session: String?,
        val credentialGeneration: String? = null
    ) {
        /**
         * A fixed text is returned so the config, username and password never appear when a
         * Profile is logged or put into a string.
         */
        override fun toString(): String = "Profile(redacted)"
    }

    const val STOP_MESSAGE = "GRN ha detenido tu acceso a la VPN. Revisa su estado antes de volver a conectar."

    class Invitation(val id: String, val from: String, val label: String, val expiresAt: Long) {
        override fun toString(): String = "Invitation(redacted)"
    }

    class Sharing(
        val invitations: List<Invitation>,
        val sharedBy: String?,
        val sharedActive: Boolean,
        val usingOwn: Boolean,
        val ownActive: Boolean,
        val devices: Int,
        val maxDevices: Int,
        val inUse: List<String>
    ) {
        override fun toString(): String = "Sharing(redacted)"
        /**
         * Being on someone else's shared VPN takes priority over the device count. For example,
         * ownActive true with devices 3 and maxDevices 5 gives "Compartida con 3 de 5
         * dispositivos.", while devices 1 gives null.
         */
        fun summary(): String? = when {
            sharedBy != null && !usingOwn && sharedActive -> I18n.tr("Usas la VPN que te comparte «{}».").orEmpty().replace("{}", sharedBy)
            // The two replaceFirst calls fill the placeholders in order: devices first, then
            // maxDevices.
            ownActive && devices > 1 -> I18n.tr("Compartida con {} de {} dispositivos.").orEmpty().replaceFirst("{}", "$devices").replaceFirst("{}", "$maxDevices")
            else -> null
        }
    }

    /**
     * Two lowercase letters, a hyphen, then 2 to 38 lowercase letters, digits or hyphens.
     * "es-madrid" matches and "ES-madrid" does not.
     */
    private val locationKey = Regex("[a-z]{2}-[a-z0-9-]{2,38}")
    /**
     * Accepts 1 to 40 characters, none of them control characters, DEL or angle brackets.
     */
    private val labelText = Regex("[^\\u0000-\\u001F\\u007F<>]{1,40}")

    /**
     * Returns an empty list unless protocol is "openvpn" and ready is true. A non-empty "catalog"
     * array is used first, and the "locations" array is read only when that array is absent or
     * empty.
     */
    fun catalog(reply: JsonObject): List<VpnLocation> {
        if (reply["protocol"]?.asString != "openvpn") return emptyList()
        if (reply["ready"]?.asBoolean != true) return emptyList()
        reply.getAsJsonArray("catalog")?.takeIf { it.size() > 0 }?.let { catalog ->
            return catalog.take(500).mapNotNull { value ->
                val item = value.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val key = item["key"]?.asString.orEmpty()
                val country = item["country"]?.asString.orEmpty()
                val city = item["city"]?.asString.orEmpty()
                // An entry is dropped if its key fails the pattern, its country is not exactly two
                // uppercase letters, or its city is blank or longer than 100 characters.
                // distinctBy then keeps the first entry for each key.
                if (!locationKey.matches(key) || !Regex("[A-Z]{2}").matches(country) || city.isBlank() || city.length > 100) return@mapNotNull null
                // servers defaults to 1 and is clamped to 1..3, so 7 becomes 3 and 0 becomes 1.
                VpnLocation(key, city, country, (item["servers"]?.asInt ?: 1).coerceIn(1, 3))
            }.distinctBy { it.key }
        }
        // Fallback: bare location keys; city and country are derived from the key itself.
        return reply.getAsJsonArray("locations")?.mapNotNull { value ->
            val key = value.asString
            if (!locationKey.matches(key)) return@mapNotNull null
            // For example, "us-new-york" gives city "New York", country "US" and 1 server.
            VpnLocation(
                key,
                key.substringAfter('-').split('-').filter { it.isNotEmpty() }.joinToString(" ") { it.replaceFirstChar { c -> c.titlecase() } },
                key.substringBefore('-').uppercase(),
                1
            )
        }.orEmpty()
    }

    /**
     * A missing field or one that fails require throws, so no partial Profile is ever built.
     * session and credentialGeneration are optional and become null when they are not primitives
     * or do not match their hex patterns.
     */
    fun profile(reply: JsonObject): Profile {
        require(reply["protocol"]?.asString == "openvpn")
        val config = reply["profile"].asString
        val username = reply["username"].asString
        val password = reply["password"].asString
        // The config must be 1 to 65,536 characters long and contain a trimmed line equal to
        // auth-user-pass, the OpenVPN directive that makes the client ask for a username and
        // password.
        require(config.length in 1..65_536 && config.lineSequence().any { it.trim() == "auth-user-pass" })
        require(Regex("grn-[a-f0-9]{32}").matches(username) && Regex("[a-f0-9]{48}").matches(password))
        val session = reply["session"]?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { Regex("[a-f0-9]{32}").matches(it) }
        val credentialGeneration = reply["credentialGeneration"]?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { Regex("[a-f0-9]{16}").matches(it) }
        return Profile(config, username, password, session, credentialGeneration)
    }

    /**
     * Returns null for an absent field, a non-primitive value or text that fails labelText, so
     * callers use it to read and filter at once.
     */
    private fun label(value: JsonObject?, name: String): String? =
        value?.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { labelText.matches(it) }

    fun sharing(reply: JsonObject): Sharing {
        // Only the first 10 invitations are examined. An entry is dropped if it lacks a 32-hex id
        // or a valid from or label, and a missing expiresAt becomes 0.
        val invitations = reply.getAsJsonArray("invitations")?.take(10)?.mapNotNull { value ->
            val invitation = value.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = invitation["id"]?.asString?.takeIf { Regex("[a-f0-9]{32}").matches(it) } ?: return@mapNotNull null
            val from = label(invitation, "from") ?: return@mapNotNull null
            val invitedLabel = label(invitation, "label") ?: return@mapNotNull null
            Invitation(id, from, invitedLabel, invitation["expiresAt"]?.asLong ?: 0L)
        }.orEmpty()
        val membership = reply["membership"]?.takeIf { it.isJsonObject }?.asJsonObject
        // Only members whose state is "active" are counted.
        val members = reply.getAsJsonArray("members")?.count {
            it.isJsonObject && it.asJsonObject["state"]?.asString == "active"
        } ?: 0
        // Only the first five entries are read, and only objects with a valid label are kept.
        val inUse = reply.getAsJsonArray("inUse")?.take(5)?.mapNotNull { label(it.takeIf { item -> item.isJsonObject }?.asJsonObject, "label") }.orEmpty()
        return Sharing(
            invitations,
            label(membership, "owner"),
            membership?.get("active")?.asBoolean == true,
            membership?.get("usingOwnAccess")?.asBoolean == true,
            reply.getAsJsonObject("own")?.get("active")?.asBoolean == true,
            members + 1,
            (reply["maxDevices"]?.asInt ?: 5).coerceIn(1, 5),
            inUse
        )
    }

    /**
     * The checks run in order, so a specific code wins over a status. A 409 Failure with code
     * vpn_in_use_elsewhere gets the in-use message, not the no-slots one. recoveryAction "stop" is
     * checked after 401 and 403 but before 409 and 503.
     */
    fun message(failure: Throwable): String {
        if (failure is GrnCloudClient.Failure && failure.code == "vpn_in_use_elsewhere") return "La VPN se está usando en otro dispositivo."
        if (failure is GrnCloudClient.Failure && failure.code == "vpn_taken_over") return "Tu VPN se está usando ahora en otro dispositivo de tu grupo."
        if (failure is GrnCloudClient.Failure && failure.code == "vpn_takeover_pending") return "El otro dispositivo aún no ha confirmado la desconexión."
        if (failure is GrnCloudClient.Failure && failure.status == 401) return "Esta instalación aún no está autorizada en GRN."
        if (failure is GrnCloudClient.Failure && failure.status == 403 && failure.code == "vpn_access_unavailable") return "Esta instalación no tiene acceso a GRN VPN. Facilita su ID para activarlo."
        if (failure is GrnCloudClient.Failure && failure.recoveryAction == "stop") return STOP_MESSAGE
        if (failure is GrnCloudClient.Failure && failure.status == 409) return "No hay plazas libres en este momento. Prueba más tarde u otra ubicación."
        if (failure is GrnCloudClient.Failure && failure.status == 503) return "GRN VPN no está disponible ahora mismo."
        // Any IOException not matched above gets the connection message. Anything else shows its
        // own message, or a generic text when it has none.
        if (failure is IOException) return "No se pudo contactar con GRN. Revisa tu conexión."
        return failure.message ?: "No se pudo conectar la VPN."
    }
}
