/*
 * Tracks whether the tunnel should be up, and uses an operation counter that cancel and each
 * scheduled recovery increment to fence off stale work. A caller starts with begin and keeps the
 * returned id. It asks recover to schedule a retry after a failure, polls to learn when that retry
 * is due, and reports success through connected, which resets attempts and rejection counts. Work
 * belonging to an older id fails current and should be dropped.
 */
package dev.valvitix.desktop.client.vpn

/**
 * Operation fence and recovery policy for the tunnel.
 *
 * The state is decoupled from tunnel mechanics: callers provide time and
 * server instructions, while this object decides whether a delayed recovery
 * still belongs to the current operation.
 */
class VpnRecoveryCoordinator(
    private val now: () -> Long,
    private val random: () -> Double = Math::random,
) {
    companion object {
        private val BACKOFF = longArrayOf(2_000, 5_000, 15_000, 30_000, 60_000)
    }

    @Volatile
    var desiredConnected = false
        private set

    @Volatile
    var operation = 0L
        private set

    @Volatile
    var recovering = false
        private set

    private var attempts = 0
    private val rejected = mutableMapOf<String?, Int>()
    private var due: Long? = null

    @Synchronized
    fun begin(): Long {
        cancel()
        desiredConnected = true
        return operation
    }

    @Synchronized
    fun cancel() {
        desiredConnected = false
        // Incrementing the id makes every id handed out earlier fail current, so late callbacks
        // are ignored.
        operation++
        recovering = false
        due = null
        attempts = 0
        rejected.clear()
    }

    fun current(id: Long) = desiredConnected && operation == id

    @Synchronized
    fun recover(
        auth: Boolean = false,
        credentialGeneration: String? = null,
        afterSeconds: Long = 0,
    ): Boolean {
        if (!desiredConnected) return false
        // A retry that is already scheduled absorbs further failures without using up another
        // attempt.
        if (due != null) return true
        if (auth) {
            // A second rejection of the same credential generation ends recovery.
            val rejects = (rejected[credentialGeneration] ?: 0) + 1
            rejected[credentialGeneration] = rejects
            if (rejects >= 2) return false
        }
        // Poll increments attempts, so once five retries have fired, recover returns false.
        if (attempts >= BACKOFF.size) return false
        operation++
        recovering = true
        // Jitter lies between 0.9 and 1.1. For example, with random 0.5 and attempts 1 the wait is
        // 5000 ms, unless the server delay plus up to 499 ms is longer.
        val jitter = (0.9 + random().coerceIn(0.0, 1.0) * 0.2)
        due = now() + maxOf(
            (BACKOFF[attempts] * jitter).toLong(),
            afterSeconds.coerceIn(0, 86_400) * 1000 + (random() * 500).toLong(),
        )
        return true
    }

    @Synchronized
    fun poll(online: Boolean?): Long? {
        val target = due ?: return null
        // A null connectivity state does not hold back the retry; only false does.
        if (!desiredConnected || online == false || now() < target) return null
        due = null
        attempts++
        return operation
    }

    @Synchronized
    fun connected(id: Long) {
        if (!current(id)) return
        recovering = false
        due = null
        attempts = 0
        rejected.clear()
    }
}
