/*
 * Turns passwords into key material. utf8 strictly encodes characters to bytes, and derive
 * stretches password bytes with a salt through repeated HMAC-SHA256. Both wipe their temporary
 * buffers.
 */
package dev.valvitix.core.backup

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object BackupPasswordKdf {
    fun utf8(password: CharArray): ByteArray {
        // REPORT makes encode throw on malformed input, such as an unpaired surrogate, rather than
        // substituting bytes.
        val encoded = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(password))
        return try {
            ByteArray(encoded.remaining()).also(encoded::get)
        } finally {
            // Only an array-backed encoder buffer can be wiped here.
            if (encoded.hasArray()) encoded.array().fill(0)
        }
    }

    // Single-block PBKDF2 with HMAC-SHA256; intermediate buffers are wiped afterwards.
    fun derive(
        password: ByteArray,
        salt: ByteArray,
        iterations: Int,
        checkCancelled: () -> Unit,
    ): ByteArray {
        require(password.isNotEmpty() && iterations > 0)
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(password, "HmacSHA256"))
        }
        // Salt followed by the big-endian block index 1.
        val input = salt.copyOf(salt.size + 4).apply { set(lastIndex, 1) }
        // Empty placeholders let the finally block wipe safely if an exception comes before
        // assignment.
        var u = ByteArray(0)
        var result = ByteArray(0)
        var output = ByteArray(0)
        try {
            checkCancelled()
            u = mac.doFinal(input)
            result = u.copyOf()
            for (iteration in 1 until iterations) {
                // Cancellation is polled every 1024 iterations.
                if (iteration and 0x3ff == 0) checkCancelled()
                val next = mac.doFinal(u)
                u.fill(0)
                u = next
                // Accumulates U1 xor U2 xor ... into the 32-byte result. With iterations = 1 the
                // loop is skipped and the result is U1.
                repeat(result.size) { result[it] = (result[it].toInt() xor u[it].toInt()).toByte() }
            }
            checkCancelled()
            output = result
            // Detaching result keeps the finally block from zeroing the returned bytes.
            result = ByteArray(0)
        } finally {
            input.fill(0)
            u.fill(0)
            result.fill(0)
        }
        return output
    }
}
