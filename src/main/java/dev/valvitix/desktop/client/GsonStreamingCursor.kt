/*
 * Adapts gson's JsonReader to the StreamingJsonCursor interface, so core parsing code can walk
 * JSON token by token. Every reading call first runs the supplied cancellation check; if that
 * check throws, the reader never advances. close() skips the check, so the reader can still be
 * released after a cancellation. Callers follow JsonReader's usual order: peek at the next token,
 * then make the matching begin, next or skip call.
 */
package dev.valvitix.desktop.client

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import dev.valvitix.core.sources.JsonValueKind
import dev.valvitix.core.sources.StreamingJsonCursor
import java.io.Reader

/**
 * A StreamingJsonCursor over gson's JsonReader. Cancellation is checked before every operation,
 * and close() closes the reader.
 */
internal class GsonStreamingCursor(
    input: Reader,
    private val checkCancelled: () -> Unit,
) : StreamingJsonCursor {
    /**
     * Closing this reader also closes the input passed in.
     */
    private val reader = JsonReader(input)

    override fun beginObject() { checkCancelled(); reader.beginObject() }
    override fun endObject() { checkCancelled(); reader.endObject() }
    override fun beginArray() { checkCancelled(); reader.beginArray() }
    override fun endArray() { checkCancelled(); reader.endArray() }
    override fun hasNext(): Boolean { checkCancelled(); return reader.hasNext() }
    override fun nextName(): String { checkCancelled(); return reader.nextName() }

    override fun peek(): JsonValueKind {
        checkCancelled()
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> JsonValueKind.OBJECT
            JsonToken.BEGIN_ARRAY -> JsonValueKind.ARRAY
            JsonToken.END_OBJECT -> JsonValueKind.END_OBJECT
            JsonToken.END_ARRAY -> JsonValueKind.END_ARRAY
            JsonToken.NAME -> JsonValueKind.NAME
            JsonToken.STRING -> JsonValueKind.STRING
            JsonToken.NUMBER -> JsonValueKind.NUMBER
            JsonToken.BOOLEAN -> JsonValueKind.BOOLEAN
            JsonToken.NULL -> JsonValueKind.NULL
            // A null token is reported as the end of the document too.
            JsonToken.END_DOCUMENT, null -> JsonValueKind.END_DOCUMENT
        }
    }

    /** Numbers are returned as their text too. */
    override fun nextString(): String { checkCancelled(); return reader.nextString() }
    override fun nextBoolean(): Boolean { checkCancelled(); return reader.nextBoolean() }
    /**
     * Skips a whole nested object or array in one call, so unknown fields need no manual walking.
     */
    override fun skipValue() { checkCancelled(); reader.skipValue() }
    override fun close() = reader.close()
}
