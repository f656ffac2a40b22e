/*
 * Declares pull-style JSON reading: step into and out of objects and arrays, check for more
 * members, read names and values, skip values, and close.
 */
package dev.valvitix.core.sources

/** Minimal streaming JSON cursor operations. */
interface StreamingJsonCursor : AutoCloseable {
    fun beginObject()
    fun endObject()
    fun beginArray()
    fun endArray()
    fun hasNext(): Boolean
    fun nextName(): String
    fun peek(): JsonValueKind
    fun nextString(): String
    fun nextBoolean(): Boolean
    fun skipValue()
    override fun close()
}
