/*
 * Holds a revocable playback permission. An atomic reference stores the current Policy, and
 * allowed() evaluates it. replace() swaps in a new policy only while identities still match.
 * revoke() nulls the reference for good, so every later check returns false.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.security.AdultContent
import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.desktop.client.adult.AdultAccessPermit
import java.util.concurrent.atomic.AtomicReference

/** Permiso de reproducción revocable; se anula si la entrada o su serie cambian de identidad. */
internal class CanonicalPlaybackLease(
    val token: Long,
    val sourceEpoch: Long,
    entry: PlaylistEntry,
    parent: PlaylistEntry?,
    access: AdultAccessPermit?,
) {
    class Policy(
        val entry: PlaylistEntry,
        val parent: PlaylistEntry?,
        val access: AdultAccessPermit?,
    ) {
        /**
         * An episode also needs a series parent whose identity and scope match the episode's
         * parent link and scope.
         */
        fun allowed(): Boolean =
            allows(entry) &&
                (parent == null || allows(parent)) &&
                (
                    entry.kind != "episode" ||
                        (parent != null && parent.kind == "series" && entry.parent == parent.identity() && entry.scope == parent.scope)
                )

        /**
         * With no permit, only entries that AdultContent does not flag as adult pass.
         */
        private fun allows(value: PlaylistEntry): Boolean = access?.allows(value) ?: !AdultContent.isAdultEntry(value)

        override fun toString(): String = "PlaybackPolicy([redacted])"
    }

    private val policy = AtomicReference(Policy(entry, parent, access))

    fun allowed(): Boolean = policy.get()?.allowed() ?: false

    internal fun currentPolicy(): Policy? = policy.get()

    fun replace(
        entry: PlaylistEntry,
        parent: PlaylistEntry?,
        access: AdultAccessPermit?,
    ) {
        val old = policy.get() ?: return
        // Any identity or kind change, or an episode whose parent link no longer matches, revokes
        // rather than updates.
        if (old.entry.identity() != entry.identity() || old.entry.kind != entry.kind ||
            old.parent?.identity() != parent?.identity() ||
            (entry.kind == "episode" && (parent == null || entry.parent != parent.identity()))
        ) {
            revoke()
            return
        }
        // If another thread replaced or revoked in the meantime, the swap fails silently and that
        // state stands.
        policy.compareAndSet(old, Policy(entry, parent, access))
    }

    fun revoke() {
        policy.set(null)
    }

    override fun toString(): String = "CanonicalPlaybackLease([redacted])"
}
