package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * A cloud-issued GRN license. The server signs a base64 payload and the client verifies it
 * against the bundled public key before reading any of its fields.
 *
 * toString never shows the device.
 */
data class GrnLicense(
    val device: String,
    val revision: Long,
    /** Expected to be "free", "annual" or "permanent". */
    val plan: String,
    val expiresAt: Long,
    val issuedAt: Long,
    val validUntil: Long,
) {
    /** Edition decided locally from a license already verified cryptographically. */
    enum class Edition {
        FREE,
        ANNUAL,
        PERMANENT,
    }

    /** Edition decision; only the free edition has a saved-list limit. */
    data class Decision(val edition: Edition, val expiresAtMillis: Long? = null) {
        /**
         * Null means no limit.
         */
        val savedListLimit: Int?
            get() = if (edition == Edition.FREE) FREE_LIST_LIMIT else null
    }

    /**
     * Decision for [nowSeconds], or null when the license is outside its validity window (with a
     * small allowance for a clock behind the issue time) or its plan fields are inconsistent.
     */
    fun decision(nowSeconds: Long): Decision? {
        // The signed window may span at most 604800 seconds and "now" may run up to 120 seconds
        // before issuedAt. With issuedAt 1000, validUntil can be at most 605800, now 880 is
        // accepted, now 879 is rejected, and validUntil itself is already outside.
        if (revision < 0 || issuedAt <= 0 || validUntil < issuedAt ||
            validUntil - issuedAt > 604800L ||
            nowSeconds < issuedAt - 120 ||
            nowSeconds >= validUntil
        ) return null
        return when (plan) {
            "annual" -> if (expiresAt > nowSeconds && validUntil <= expiresAt) {
                // Seconds become milliseconds: 1700000000 becomes 1700000000000.
                Decision(Edition.ANNUAL, expiresAt * 1000)
            } else {
                null
            }
            "free" -> Decision(Edition.FREE)
            "permanent" -> if (expiresAt == 0L) Decision(Edition.PERMANENT) else null
            else -> null
        }
    }

    override fun toString(): String = "GrnLicense($plan, revision $revision)"

    companion object {
        private const val MAX_ENVELOPE_CHARS = 8192
        private const val MAX_SIGNATURE_CHARS = 2048
        private const val MAX_PAYLOAD_BYTES = 4096
        private const val MAX_SIGNATURE_BYTES = 1024

        /** Saved-list limit of the free edition. */
        const val FREE_LIST_LIMIT: Int = 2

        /** Public key bundled as a resource. */
        fun publicKey(): PublicKey {
            // Throws NullPointerException when the resource is absent.
            val pem = GrnLicense::class.java.getResourceAsStream("/license/grn_license_public.pem")!!
                .readBytes()
                .toString(Charsets.US_ASCII)
            // Strips the PEM armour and all whitespace so only base64 DER remains.
            val der = Base64.getDecoder().decode(
                pem.replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replace(Regex("\\s"), ""),
            )
            return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        }

        /**
         * Parse and verify a signed envelope for [device]; [key] defaults to the bundled public key.
         */
        fun decode(envelope: JsonObject, device: String, key: PublicKey = publicKey()): GrnLicense {
            // The payload and signature fields are part of the authentication path: every value stays
            // opaque until its encoded and decoded sizes are within limits.
            val payloadEncoded = envelope.get("payload").asString
            val signatureEncoded = envelope.get("signature").asString
            // Lengths are bounded before any decoding work.
            require(
                payloadEncoded.length <= MAX_ENVELOPE_CHARS &&
                    signatureEncoded.length <= MAX_SIGNATURE_CHARS,
            )
            val payload = Base64.getMimeDecoder().decode(payloadEncoded)
            val signature = Base64.getMimeDecoder().decode(signatureEncoded)
            // The size limits are checked before the verifier sees the payload.
            val verified = payload.size <= MAX_PAYLOAD_BYTES &&
                signature.size <= MAX_SIGNATURE_BYTES &&
                Signature.getInstance("SHA256withRSA").run {
                    initVerify(key); update(payload); verify(signature)
                }
            if (!verified) throw IllegalArgumentException("Firma de licencia no válida")
            // JSON is parsed only after the signature has been verified.
            val body = JsonParser.parseString(payload.toString(Charsets.UTF_8)).asJsonObject
            // A missing field makes get return null and the accessor throw, so absent fields
            // reject the envelope.
            require(body.get("schema").asInt == 1)
            if (body.get("device").asString != device) {
                throw IllegalArgumentException("La licencia es de otro dispositivo")
            }
            // Validity is not checked here; callers apply decision.
            val revision = body.get("revision").asLong
            val plan = body.get("plan").asString
            return GrnLicense(
                device,
                revision,
                plan,
                body.get("expiresAt").asLong,
                body.get("issuedAt").asLong,
                body.get("validUntil").asLong,
            )
        }
    }
}
