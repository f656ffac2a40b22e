package dev.valvitix.desktop.client.adult

import dev.valvitix.core.security.AdultContent
import dev.valvitix.core.sources.PlaylistEntry

/**
 * Autorizacion opaca para una operacion adulta concreta. El epoch impide que una ruta autorizada
 * antes de un bloqueo atraviese la compuerta una vez que el epoch del emisor cambia.
 */
internal class AdultAccessPermit private constructor(
    private val issuer: AdultPinService,
    val authorizationEpoch: Long,
    private val unlockedSnapshot: Boolean
) {
    /**
     * Checked on every call, so a later lock that changes the epoch revokes the permit.
     */
    val isAlive: Boolean get() = issuer.authorizationEpoch == authorizationEpoch

    /**
     * Non-adult entries always pass. Adult entries need both the unlock snapshot and an unchanged
     * epoch.
     */
    fun allows(entry: PlaylistEntry): Boolean = !AdultContent.isAdultEntry(entry) || (unlockedSnapshot && isAlive)

    fun allows(category: String, explicitAdult: Boolean = false): Boolean {
        // && binds tighter than ||. An explicitAdult flag alone forces the unlock requirement.
        return !explicitAdult && !AdultContent.isAdultCategory(category) || (unlockedSnapshot && isAlive)
    }

    override fun toString(): String = "AdultAccessPermit(redacted)"

    companion object {
        internal fun acquire(issuer: AdultPinService): AdultAccessPermit {
            // The epoch and the unlock flag come from one status() call, so they form a consistent
            // pair.
            val status = issuer.status()
            return AdultAccessPermit(issuer, status.authorizationEpoch, status.unlocked)
        }
    }
}
