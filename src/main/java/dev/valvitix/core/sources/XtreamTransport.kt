/*
 * Fetches one request and streams its JSON to consume, returning that callback's result.
 */
package dev.valvitix.core.sources

interface XtreamTransport {
    fun <T> read(
        request: XtreamRequest,
        timeouts: SourceReadTimeouts = SourceReadTimeouts(),
        checkCancelled: () -> Unit = {},
        consume: (StreamingJsonCursor) -> T,
    ): T
}
