/*
 * Implements PinDeriver with PBKDF2-HMAC-SHA1 at 120,000 iterations and returns a 32-byte
 * (256-bit) key. The spec's internal copy of the password is cleared even when derivation throws;
 * the caller's pin array is left untouched.
 */
package dev.valvitix.desktop.client.adult

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PBKDF2WithHmacSHA1 PIN derivation with parameters compatible with the Android application.
 */
object AndroidCompatiblePinDeriver : PinDeriver {
    const val ITERATIONS = 120_000
    const val BITS = 256
    const val ALGORITHM = "PBKDF2WithHmacSHA1"
    override fun derive(pin: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin, salt, ITERATIONS, BITS)
        try { return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded }
        finally { spec.clearPassword() }
    }
}
