package dev.valvitix.core.sources

/** Final counters from one streaming parse. */
data class PlaylistParseResult(val valid: Long, val invalid: Long)
