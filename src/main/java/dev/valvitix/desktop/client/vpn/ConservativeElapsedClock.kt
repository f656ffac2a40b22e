/*
 * Reports milliseconds elapsed since construction, adding whichever of monotonic or wall-clock
 * progress is larger on each call, so forward wall-clock jumps count while backward ones add
 * nothing.
 */
package dev.valvitix.desktop.client.vpn

class ConservativeElapsedClock(
    private val nanos: () -> Long = System::nanoTime,
    private val wallMillis: () -> Long = System::currentTimeMillis,
) {
    private var lastNanos = nanos()
    private var lastWall = wallMillis()
    private var elapsed = 0L

    // Advances by the larger of monotonic and wall-clock progress; never goes backwards.
    @Synchronized
    fun now(): Long {
        val currentNanos = nanos()
        val currentWall = wallMillis()
        val monotonic = ((currentNanos - lastNanos) / 1_000_000L).coerceAtLeast(0L)
        val wall = (currentWall - lastWall).coerceAtLeast(0L)
        val step = maxOf(monotonic, wall)
        elapsed += step
        // Advancing by whole milliseconds only carries the sub-millisecond remainder, e.g. 2.5 ms
        // counts 2 and keeps 0.5 ms.
        lastNanos += monotonic * 1_000_000L
        lastWall = currentWall
        return elapsed
    }
}
