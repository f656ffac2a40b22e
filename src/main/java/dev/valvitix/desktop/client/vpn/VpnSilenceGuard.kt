package dev.valvitix.desktop.client.vpn

/**
 * Locally enforces a heartbeat silence boundary: once no confirmation has
 * arrived within the limit, the guard stays expired.
 */
class VpnSilenceGuard(
    private val limitMs: Long,
    private val now: () -> Long,
) {
    companion object {
        /** 45 minutes. */
        const val LIMIT_MS = 45 * 60_000L
    }

    /**
     * The silence window starts at construction, not at the first confirmation.
     */
    private var lastConfirmed = now()
    private var expired = false

    @Synchronized
    fun expired(): Boolean {
        // Once set, expiry is never cleared, so later confirmations cannot revive the guard.
        if (!expired && now() - lastConfirmed >= limitMs) expired = true
        return expired
    }

    @Synchronized
    fun confirm(sentAt: Long): Boolean {
        if (expired()) return false
        // An older send time never moves the boundary back.
        if (sentAt > lastConfirmed) lastConfirmed = sentAt
        return true
    }

    @Synchronized
    fun remainingMs(): Long = if (expired()) 0 else (limitMs - (now() - lastConfirmed)).coerceAtLeast(0)
}
