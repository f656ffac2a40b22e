/*
 * One-shot resume prompt: start runs the choice callback at most once, and only while valid still
 * returns true, while cancel uses it up without calling back.
 */
package dev.valvitix.desktop.client

import java.util.concurrent.atomic.AtomicBoolean

internal class PlaybackResumeRequest(
    val positionMillis: Long,
    private val valid: () -> Boolean,
    private val choice: (Boolean) -> Unit,
) {
    private val consumed = AtomicBoolean(false)

    fun isCurrent(): Boolean = !consumed.get() && valid()

    fun start(continuePlayback: Boolean) {
        // valid is checked first, so a call that fails it leaves the request unused; compareAndSet
        // lets only one concurrent start deliver a choice.
        if (valid() && consumed.compareAndSet(false, true)) {
            choice(continuePlayback)
        }
    }

    fun cancel() {
        consumed.set(true)
    }

    override fun toString(): String = "PlaybackResumeRequest(redacted)"
}
