package dev.valvitix.core.sources

/**
 * Sleep-timer state machine. The time source is injected so it's deterministic under test;
 * callers poll `consumeIfDue()` and pause when it returns true.
 */
class SleepTimerState(private val clock: () -> Long) {
    private var deadline: Long? = null

    @Synchronized
    fun start(minutes: Int) {
        require(minutes in 1..MAX_MINUTES) { "minutes out of range" }
        // The multiplication is done as Long, e.g. start(90) at clock 1,000 sets deadline
        // 5,401,000.
        deadline = clock() + minutes.toLong() * 60_000L
    }

    @Synchronized
    fun cancel() { deadline = null }

    @Synchronized
    fun isRunning(): Boolean = deadline != null

    /** Milliseconds until pause; null if no timer is set. */
    @Synchronized
    fun remainingMs(): Long? = deadline?.let { (it - clock()).coerceAtLeast(0L) }

    /** Minutes remaining, rounded up so "2:01 left" shows as 3; null when no timer is set. */
    @Synchronized
    fun remainingMinutes(): Int? = remainingMs()?.let { ((it + 59_999L) / 60_000L).toInt() }

    /** True exactly once when the deadline has passed; clears the timer. */
    @Synchronized
    fun consumeIfDue(): Boolean {
        // With no timer set this is false; clearing it under the lock means only one caller gets
        // true.
        val due = deadline?.let { clock() >= it } ?: false
        if (due) deadline = null
        return due
    }

    companion object {
        val OPTIONS_MINUTES = listOf(30, 60, 90)
        /**
         * Caps start() at one day (1,440 minutes).
         */
        const val MAX_MINUTES = 24 * 60
    }
}
