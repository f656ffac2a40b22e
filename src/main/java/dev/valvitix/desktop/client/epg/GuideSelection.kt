/*
 * Ties a guide channel to callbacks and runs each action only while the current check, read
 * through isCurrent, still passes. With the default callbacks, canReplay is always false and
 * replay does nothing.
 */
package dev.valvitix.desktop.client.epg

import dev.valvitix.core.epg.Programme
import java.util.concurrent.CancellationException

class GuideSelection internal constructor(
    val scope: String,
    val channel: String,
    val displayName: String,
    private val current: () -> Boolean,
    private val commit: (() -> Unit) -> Unit,
    private val archive: (Programme, Long) -> String? = { _, _ -> null },
    private val replay: (Programme, (String, Boolean, () -> Boolean) -> Unit) -> Unit = { _, _ -> },
) {
    // Fail-closed: a check that fails with an exception or a linkage error
    // is treated as not-current.
    val isCurrent: Boolean
        get() = try {
            current()
        } catch (_: Exception) {
            false
        } catch (_: LinkageError) {
            false
        }

    fun canReplay(programme: Programme): Boolean = isCurrent &&
        archive(programme, System.currentTimeMillis()) != null

    fun replay(programme: Programme, open: (String, Boolean, () -> Boolean) -> Unit) {
        // A stale selection skips replay silently, whereas commit throws.
        if (!isCurrent) return
        replay.invoke(programme, open)
    }

    fun commit(block: () -> Unit) {
        // A stale commit throws CancellationException instead of running block.
        if (!isCurrent) throw CancellationException()
        commit.invoke(block)
    }

    // Shows no field values.
    override fun toString(): String = "GuideSelection([redacted])"
}
