package dev.valvitix.desktop.client.vpn

import com.google.gson.JsonObject

/**
 * Recovery instruction returned with control status and heartbeat. Missing
 * fields yield no action and no retry delay.
 */
data class VpnRecoveryDirective(
    val action: String? = null,
    val retrySeconds: Long = 0,
) {
    companion object {
        fun read(reply: JsonObject): VpnRecoveryDirective {
            // A non-string or unlisted action becomes null, meaning no action.
            val action = reply["recoveryAction"]
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.takeIf { it in setOf("none", "reconnect", "wait", "stop") }
            // A non-numeric value makes asLong throw, which yields 0; larger values are capped at
            // one day.
            val retry = runCatching { reply["retryAfterSeconds"]?.asLong }
                .getOrNull()
                ?.coerceIn(0, 86_400) ?: 0
            return VpnRecoveryDirective(action, retry)
        }
    }
}
