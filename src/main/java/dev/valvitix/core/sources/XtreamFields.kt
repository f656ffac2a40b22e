/*
 * Flattens one JSON object into an insertion-ordered map of text values. Strings and numbers keep
 * their text, booleans become "true" or "false", and values of any other kind are skipped.
 */
package dev.valvitix.core.sources

object XtreamFields {
    /**
     * A null value gives false, and "true" matches in any letter case.
     */
    fun flagIsAdult(value: String?): Boolean = value == "1" || value.equals("true", true)

    fun read(reader: StreamingJsonCursor): Map<String, String> {
        val fields = linkedMapOf<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (reader.peek()) {
                JsonValueKind.STRING, JsonValueKind.NUMBER -> fields[name] = reader.nextString()
                JsonValueKind.BOOLEAN -> fields[name] = reader.nextBoolean().toString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return fields
    }
}
