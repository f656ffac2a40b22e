package dev.valvitix.desktop.client.vpn

/** A tunnel state update with traffic counters and an optional failure reason. */
data class VpnEvent(
    val state: VpnState,
    val detail: String = "",
    val bytesIn: Long = 0,
    val bytesOut: Long = 0,
    val address: String = "",
    val failureReason: VpnFailureReason? = null,
)
