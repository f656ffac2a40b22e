/*
 * Fixes, per instance, which runtime location may be loaded. The first beginAttempt records it,
 * and later calls must name the same directory. configure runs its action only before any attempt.
 * Each method holds the instance lock, so checking and setting happen together.
 */
package dev.valvitix.desktop.proof

/** Frontera de proceso: después del primer intento, el motor dinámico deja de ser reemplazable. */
class RuntimeLoadFence {
    /**
     * Set by the first beginAttempt and never reset.
     */
    private var attempted = false
    private var resolved: RuntimeLocation? = null

    @Synchronized
    fun configure(apply: () -> Unit): RuntimeApplication =
        if (attempted) RuntimeApplication.RESTART_REQUIRED else {
            apply()
            RuntimeApplication.APPLIED
        }

    @Synchronized
    fun beginAttempt(location: RuntimeLocation): RuntimeLocation {
        // Only directories are compared; a matching call gets back the first stored location, not
        // its own argument.
        if (attempted && resolved?.directory != location.directory)
            throw ProofFailure(ProofError.RUNTIME_RESTART)
        if (!attempted) {
            resolved = location
            attempted = true
        }
        // resolved is always set together with attempted, so this throw only keeps the return type
        // non-null.
        return resolved ?: throw ProofFailure(ProofError.RUNTIME_RESTART)
    }

    @Synchronized
    fun hasAttempted(): Boolean = attempted
}
