package dev.valvitix.desktop.client

import java.io.InputStream
import java.nio.charset.Charset

// An opened source stream, returned with its encoding and base address when known.
data class OpenRemoteBytes(
    val input: InputStream,
    val charset: Charset?,
    val baseUrl: String?,
) {
    /**
     * Redacted so printing never shows the stream, charset or base address.
     */
    override fun toString(): String = "OpenRemoteBytes([redacted])"
}
