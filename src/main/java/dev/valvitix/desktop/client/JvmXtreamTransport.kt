/*
 * Reads one API response over HttpURLConnection and hands a GsonStreamingCursor over its UTF-8
 * body to consume, returning what consume returns. Cancellation is checked before connecting and
 * again once the status arrives. Any failure other than a CancellationException or an
 * XtreamReadFailure is replaced by a fresh XtreamReadFailure that does not carry the original
 * error. Cleanup closes the cursor, or the reader when no cursor was built, then disconnects.
 * Cleanup failures are added to the main failure, or thrown after an otherwise successful read.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.SourceReadTimeouts
import dev.valvitix.core.sources.StreamingJsonCursor
import dev.valvitix.core.sources.XtreamEndpoints
import dev.valvitix.core.sources.XtreamRequest
import dev.valvitix.core.sources.XtreamTransport
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

class JvmXtreamTransport : XtreamTransport {
    override fun <T> read(
        request: XtreamRequest,
        timeouts: SourceReadTimeouts,
        checkCancelled: () -> Unit,
        consume: (StreamingJsonCursor) -> T,
    ): T {
        checkCancelled()
        var connection: HttpURLConnection? = null
        var input: Reader? = null
        var cursor: GsonStreamingCursor? = null
        var primary: Throwable? = null
        // The first cleanup failure when there is no main failure; later cleanup failures are
        // suppressed into it.
        var cleanup: XtreamReadFailure? = null

        // Cleanup failures are suppressed into the primary failure, or kept to be thrown when there is none.
        fun attempt(action: () -> Unit) {
            try {
                action()
            } catch (error: Throwable) {
                // The caught error is dropped, and only a fresh XtreamReadFailure is recorded.
                val safe = XtreamReadFailure()
                primary?.addSuppressed(safe) ?: run {
                    cleanup?.addSuppressed(safe) ?: run { cleanup = safe }
                }
            }
        }
        try {
            connection = URL(XtreamEndpoints.api(request)).openConnection() as HttpURLConnection
            // A redirect response is not followed, and its 3xx status then fails the check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = timeouts.connectMillis
            connection.readTimeout = timeouts.readMillis
            connection.useCaches = false
            // Asks for an unencoded body, since the reader decodes the raw bytes as UTF-8.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("User-Agent", "ValviTix-DesktopPrototype")
            val status = connection.responseCode
            checkCancelled()
            // Accepts only 2xx statuses other than 206, e.g. 204 passes while 206 and 301 throw
            // with their status.
            if (status !in 200..299 || status == 206) throw XtreamReadFailure(status)
            input = connection.inputStream.reader(Charsets.UTF_8)
            cursor = GsonStreamingCursor(input, checkCancelled)
            // consume runs inside the try, so its failures are mapped and cleaned up in the same
            // way.
            return consume(cursor)
        } catch (failure: Throwable) {
            primary = when (failure) {
                is CancellationException, is XtreamReadFailure -> failure
                else -> XtreamReadFailure()
            }
            throw primary!!
        } finally {
            // The reader is closed directly only when no cursor was built around it.
            cursor?.let { owned -> attempt { owned.close() } }
                ?: input?.let { owned -> attempt { owned.close() } }
            connection?.let { owned -> attempt { owned.disconnect() } }
            // Throwing here after a successful consume replaces its return value with the cleanup
            // failure.
            if (primary == null) cleanup?.let { throw it }
        }
    }
}
