package dev.valvitix.desktop.client

import java.io.Reader

// The loaded body plus the source address its relative references may use.
data class OpenPlaylist(
    val reader: Reader,
    val baseUrl: String?,
) {
    /**
     * Redacted so printing never shows the reader or base address.
     */
    override fun toString(): String = "OpenPlaylist([redacted])"
}
