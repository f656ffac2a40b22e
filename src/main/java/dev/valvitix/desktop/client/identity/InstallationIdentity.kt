/*
 * Holds a device address and a hex key, rejecting malformed values at construction and keeping the
 * key out of toString.
 */
package dev.valvitix.desktop.client.identity

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

class InstallationIdentity(
    val mac: String,
    private val secret: String,
) {
    init {
        // The key must be exactly 32 uppercase hex digits, which is what hex produces for 16
        // bytes.
        check(validMac(mac) && secret.matches(Regex("[0-9A-F]{32}"))) {
            "Installation identity unavailable"
        }
    }

    fun revealKey(): String = secret

    @Throws(UnsupportedEncodingException::class)
    fun managementUrl(): String =
        "https://player-app.example/manage.html#device=" + URLEncoder.encode(mac, "UTF-8")

    override fun toString(): String = "InstallationIdentity(redacted)"

    companion object {
        // Uppercase colon-separated MAC that is locally administered and unicast.
        internal fun validMac(mac: String): Boolean {
            if (!mac.matches(Regex("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}"))) return false
            val first = mac.substring(0, 2).toInt(16)
            // Bit 0 of the first octet marks multicast and bit 1 marks locally administered, so
            // 0x02 passes while 0x03 and 0x00 fail.
            return first and 0x03 == 0x02
        }

        /**
         * Masking with 0xFF removes the sign, so byte -1 becomes FF rather than a negative value.
         */
        internal fun hex(bytes: ByteArray): String =
            bytes.joinToString(separator = "") { "%02X".format(Locale.ROOT, it.toInt() and 0xFF) }
    }
}
