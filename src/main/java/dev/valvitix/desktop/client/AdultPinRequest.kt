package dev.valvitix.desktop.client

import java.util.concurrent.atomic.AtomicBoolean

/** Guarda el PIN hasta que se toma; se borra al cancelar o si la petición deja de estar autorizada. */
internal class AdultPinRequest(
    val action: AdultPinAction,
    val expectedAuthorizationEpoch: Long,
    pin: CharArray,
    private val live: () -> Boolean,
) {
    private val cancelled = AtomicBoolean(false)

    /**
     * Set to null once taken or cancelled, so the PIN is handed out at most once.
     */
    private var owned: CharArray? = pin

    val isAuthorized: Boolean
        get() = !cancelled.get() && live()

    @Synchronized
    fun takePin(): CharArray? {
        val value = owned ?: return null
        owned = null
        // Checked after clearing owned, so a refused PIN is zeroed instead of returned.
        if (!isAuthorized) {
            value.fill('\u0000')
            return null
        }
        return value
    }

    fun cancel() {
        // Set before locking, so a takePin waiting on the lock sees the request as unauthorized.
        cancelled.set(true)
        synchronized(this) {
            owned?.fill('\u0000')
            owned = null
        }
    }

    override fun toString(): String = "AdultPinRequest(redacted)"
}
