/*
 * Wraps an edit of a network source whose commit callback runs at most once, and only while the
 * supplied current check still passes.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.NetworkSource

import java.util.concurrent.atomic.AtomicBoolean

/** Single-use edit of a network source; toString is redacted. */
internal class ConnectionEditRequest(
    val source: NetworkSource,
    private val current: () -> Boolean,
    private val commit: (NetworkSource, Boolean) -> Boolean,
) {
    private val consumed = AtomicBoolean(false)

    fun isCurrent(): Boolean = !consumed.get() && current()

    fun sameScope(candidate: NetworkSource): Boolean =
        SavedCatalogSource.network(source).sameScope(SavedCatalogSource.network(candidate))

    fun apply(
        candidate: NetworkSource,
        allowExternalRedirects: Boolean = false,
    ): Boolean {
        // Validation runs before consumption, so a candidate that throws here or fails the kind
        // check leaves the request open for another try.
        candidate.validate()
        require(candidate.kind in setOf("m3u", "xtream"))
        // The atomic compareAndSet lets only one caller reach commit, even under concurrent calls;
        // any later call returns false.
        return if (isCurrent() && consumed.compareAndSet(false, true)) {
            commit(candidate, allowExternalRedirects)
        } else {
            false
        }
    }

    override fun toString(): String = "ConnectionEditRequest([redacted])"
}
