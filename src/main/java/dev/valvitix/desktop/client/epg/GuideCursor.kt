package dev.valvitix.desktop.client.epg

/** The string form hides the cursor's fields. */
data class GuideCursor(val generation: String, val start: Long, val end: Long, val ordinal: Long) {
    /**
     * Equality still compares all four fields. Only the string form hides them.
     */
    override fun toString(): String = "GuideCursor([redacted])"
}
