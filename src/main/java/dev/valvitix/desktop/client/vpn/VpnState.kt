package dev.valvitix.desktop.client.vpn

/** Connection state of the tunnel. */
enum class VpnState {
    DISCONNECTED,
    CONNECTING,
    AUTHENTICATING,
    CONNECTED,
    RECONNECTING,
    FAILED,
}
