/*
 * Tracks connectivity reports from the caller and rations resumes after the network returns; every
 * method synchronizes on the instance, and times come from the injected clock in the unit of the
 * Ms limits.
 */
package dev.valvitix.core.sources

class NetworkResumeGate(
    private val clock: () -> Long,
    private val maxResumes: Int = 3,
    private val minGapMs: Long = 15_000,
    private val recentWindowMs: Long = 60_000,
) {
    private var online: Boolean? = null
    private var returnedAt: Long? = null
    private var resumes = 0
    private var lastResumeAt: Long? = null

    @Synchronized
    fun report(validated: Boolean): Boolean {
        // Only a change from false to validated counts, so the first report after construction
        // never does.
        val returned = online == false && validated
        if (returned) returnedAt = clock()
        online = validated
        return returned
    }

    @Synchronized
    fun returnedRecently(): Boolean {
        val returned = returnedAt ?: return false
        // Inclusive window: with the default 60000, a return at 1000 still counts at 61000; a
        // clock that moved backwards gives false.
        return online == true && (clock() - returned) in 0..recentWindowMs
    }

    @Synchronized
    fun allowResume(): Boolean {
        val now = clock()
        // With defaults, three resumes at least 15000 apart until reset.
        if (resumes >= maxResumes) return false
        val previous = lastResumeAt
        if (previous != null && now - previous < minGapMs) return false
        resumes++; lastResumeAt = now; returnedAt = null
        return true
    }

    @Synchronized
    fun reset() {
        resumes = 0; lastResumeAt = null; returnedAt = null
    }
}
