package dev.valvitix.desktop.client.vpn

/** Kinds of tunnel failure. */
enum class VpnFailureReason {
    AUTH_REJECTED,
    DROPPED,
    VOLUNTARY_STOP,
}
