/*
 * Reads the shared counter at every invoke, so callers see its latest value.
 */
package dev.valvitix.desktop.client

import java.util.concurrent.atomic.AtomicLong

internal class StartedCounterGet(
    private val counter: AtomicLong,
) : () -> Long {
    override fun invoke(): Long = counter.get()
}
