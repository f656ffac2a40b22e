package dev.valvitix.desktop.client.vpn

/** OpenVPN management-interface transitions and connection-scoped byte totals. */
object ManagementProtocol {

    /** Vpn event for a `>STATE:` line, or null when it is not a state transition. */
    fun state(line: String): VpnEvent? {
        // Field 0 precedes the state name; a line without a second field is not treated as a
        // transition.
        if (!line.startsWith(">STATE:")) return null
        val fields = line.removePrefix(">STATE:").split(',')
        val name = fields.getOrNull(1) ?: return null
        val mapped = when (name) {
            "CONNECTED" -> VpnState.CONNECTED
            "RECONNECTING" -> VpnState.RECONNECTING
            "AUTH_PENDING" -> VpnState.AUTHENTICATING
            "EXITING" -> VpnState.DISCONNECTED
            "GET_CONFIG", "AUTH" -> VpnState.AUTHENTICATING
            else -> VpnState.CONNECTING
        }
        // A non-blank detail joins the label, e.g. "RECONNECTING,tls-error" becomes "RECONNECTING
        // · tls-error".
        val suffix = fields.getOrNull(2)?.let { if (it.isBlank()) "" else " · $it" }.orEmpty()
        val negotiationFailed = fields.getOrNull(2)?.let {
            it.contains("auth-failure", ignoreCase = true) || it.contains("AUTH_FAILED")
        } ?: false
        return VpnEvent(
            state = mapped,
            detail = name + suffix,
            address = fields.getOrNull(3).orEmpty(),
            failureReason = if (negotiationFailed) VpnFailureReason.AUTH_REJECTED else null,
        )
    }

    /** Current received/sent bytes for a `>BYTECOUNT:` line. */
    fun bytes(line: String): Pair<Long, Long>? {
        if (!line.startsWith(">BYTECOUNT:")) return null
        val values = line.removePrefix(">BYTECOUNT:").split(',').map {
            // This return exits bytes itself, so one non-numeric field rejects the whole line.
            it.trim().toLongOrNull() ?: return null
        }
        return values[0] to values[1]
    }

    /** Quote one management-interface word without allowing line injection. */
    fun quote(value: String): String {
        require('\n' !in value && '\r' !in value)
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled again.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'
    }
}
