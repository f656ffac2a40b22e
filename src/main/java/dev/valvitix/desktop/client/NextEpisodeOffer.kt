/*
 * Offers a next episode that starts at most once: start runs the stored action only while valid()
 * holds and the consumed flag flips from false.
 */
package dev.valvitix.desktop.client

import java.util.concurrent.atomic.AtomicBoolean

internal class NextEpisodeOffer internal constructor(
    val episodeName: String,
    val season: Int,
    val episode: Int,
    private val valid: () -> Boolean,
    private val action: (
        choose: (PlaybackResumeRequest) -> Unit,
        open: (String, Boolean, () -> Boolean, Long, Long) -> Unit,
    ) -> Unit,
) {
    private val consumed = AtomicBoolean(false)

    /**
     * Returns false after a successful start, even while valid() still holds.
     */
    fun isCurrent(): Boolean = !consumed.get() && valid()

    fun start(
        choose: (PlaybackResumeRequest) -> Unit,
        open: (String, Boolean, () -> Boolean, Long, Long) -> Unit,
    ) {
        // Checked before the flag, so a call while invalid leaves the offer unconsumed.
        if (!valid()) return
        if (!consumed.compareAndSet(false, true)) return
        action(choose, open)
    }

    override fun toString(): String = "NextEpisodeOffer([redacted])"
}
