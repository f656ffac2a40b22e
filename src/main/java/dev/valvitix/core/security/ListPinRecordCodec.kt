/*
 * Turns a PIN record into six colon-joined fields and back. decode repeats the ListPinRecord
 * constructor checks, so out-of-range input returns null before the constructor's require could
 * throw.
 */
package dev.valvitix.core.security

import dev.valvitix.core.util.Hex

/**
 * Serializes a [ListPinRecord] to an opaque, versioned string. Decode is total: any
 * malformed record yields null, never an exception.
 */
object ListPinRecordCodec {
    private const val VERSION = "1"

    /** Fields are `:`-joined lowercase hex and decimals. */
    fun encode(record: ListPinRecord): String = listOf(
        VERSION,
        Hex.encode(record.salt),
        Hex.encode(record.hash),
        record.failedAttempts.toString(),
        record.blockedUntilMillis.toString(),
        if (record.requireOnOpen) "1" else "0",
    ).joinToString(":")

    /**
     * A text splits into exactly six parts because hex and decimal fields contain no colon. A
     * count of "-1" still parses as an Int, but the range check below rejects it.
     */
    fun decode(text: String): ListPinRecord? {
        val parts = text.split(':')
        if (parts.size != 6 || parts[0] != VERSION) return null
        val salt = unhex(parts[1]) ?: return null
        val hash = unhex(parts[2]) ?: return null
        val failedAttempts = parts[3].toIntOrNull() ?: return null
        val blockedUntilMillis = parts[4].toLongOrNull() ?: return null
        val requireOnOpen = when (parts[5]) { "1" -> true; "0" -> false; else -> return null }
        if (salt.size != ListPin.SALT_BYTES || hash.size != ListPin.KEY_BYTES) return null
        if (failedAttempts !in 0 until ListPin.MAX_FAILED_ATTEMPTS || blockedUntilMillis < 0L) return null
        return ListPinRecord(salt, hash, failedAttempts, blockedUntilMillis, requireOnOpen)
    }

    private fun unhex(text: String): ByteArray? {
        // Only even-length lowercase hex passes, so uppercase digits yield null. Checking first
        // means toInt(16) never sees a bad pair.
        if (text.length % 2 != 0 || text.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}
