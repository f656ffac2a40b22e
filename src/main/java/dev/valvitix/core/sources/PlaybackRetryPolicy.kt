package dev.valvitix.core.sources

object PlaybackRetryPolicy {
    // Timeouts, rate limiting and server errors are retryable; without a status
    // only a transport failure is.
    fun isTransient(httpStatus: Int?, transportFailure: Boolean): Boolean = when (httpStatus) {
        // Any other status is never retried, even with a transport failure.
        408, 429, in 500..599 -> true
        null -> transportFailure
        else -> false
    }
}
