/*
 * Turns bytes into lowercase hexadecimal text, high nibble first.
 */
package dev.valvitix.core.util

/** Lowercase hexadecimal text, two characters a byte. */
object Hex {
    private const val DIGITS = "0123456789abcdef"

    fun encode(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            // Masking undoes sign extension: byte -1 gives 255, so both digit indexes stay within
            // 0..15 and it encodes as "ff".
            val value = byte.toInt() and 0xff
            out.append(DIGITS[value ushr 4]).append(DIGITS[value and 0x0f])
        }
        return out.toString()
    }
}
