/*
 * Creates and checks list PIN verifiers. create accepts only 4 to 8 digits, draws a random salt
 * and stores the PBKDF2 hash of the PIN. verify derives the hash again with the stored salt and
 * compares it with MessageDigest.isEqual. It returns an Outcome whose record the caller must
 * persist, since the failure count and lock time live only there.
 */
package dev.valvitix.core.security

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PIN local de las listas: sólo se guarda un verificador PBKDF2 (sal + hash), nunca el PIN.
 */
object ListPin {
    const val ITERATIONS = 120_000
    const val SALT_BYTES = 16
    const val KEY_BITS = 256
    const val KEY_BYTES = KEY_BITS / 8
    const val MAX_FAILED_ATTEMPTS = 5
    const val LOCKOUT_MILLIS = 60_000L

    private val PIN_FORMAT = Regex("[0-9]{4,8}")

    fun isValidPin(pin: String): Boolean = PIN_FORMAT.matches(pin)

    fun create(
        pin: String,
        requireOnOpen: Boolean = false,
        random: SecureRandom = SecureRandom(),
    ): ListPinRecord {
        require(isValidPin(pin)) { "PIN de lista no válido" }
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        return ListPinRecord(
            salt = salt,
            hash = derive(pin, salt),
            requireOnOpen = requireOnOpen,
        )
    }

    fun verify(record: ListPinRecord, pin: String, nowMillis: Long): Outcome {
        // While a lock is active nothing is derived and no record is returned, so attempts made
        // during the lock neither count nor change state.
        if (record.blockedUntilMillis > nowMillis) return Outcome.Locked(record.blockedUntilMillis)
        val candidate = derive(pin, record.salt)
        val accepted = MessageDigest.isEqual(record.hash, candidate) && isValidPin(pin)
        if (accepted) return Outcome.Accepted(record.copyWith(failedAttempts = 0, blockedUntilMillis = 0L))
        // With 4 earlier failures, this fifth one locks until nowMillis + 60000 and resets the
        // counter to 0. With 2 earlier failures, the result is Rejected with 2 attempts left.
        val failedAttempts = record.failedAttempts + 1
        return if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
            val blockedUntil = nowMillis + LOCKOUT_MILLIS
            Outcome.Locked(blockedUntil, record.copyWith(failedAttempts = 0, blockedUntilMillis = blockedUntil))
        } else {
            Outcome.Rejected(
                attemptsLeft = MAX_FAILED_ATTEMPTS - failedAttempts,
                record = record.copyWith(failedAttempts = failedAttempts, blockedUntilMillis = 0L),
            )
        }
    }

    internal fun derive(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the PIN characters even when derivation throws.
            spec.clearPassword()
        }
    }

    sealed interface Outcome {
        class Accepted(val record: ListPinRecord) : Outcome
        class Rejected(val attemptsLeft: Int, val record: ListPinRecord) : Outcome
        class Locked(val retryAtMillis: Long, val record: ListPinRecord? = null) : Outcome
    }
}
