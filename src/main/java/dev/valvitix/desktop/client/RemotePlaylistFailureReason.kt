/*
 * Lists the categories that a remote playlist download failure is classified into.
 */
package dev.valvitix.desktop.client

internal enum class RemotePlaylistFailureReason {
    DNS,
    TIMEOUT,
    CONNECTION,
    TLS,
    NETWORK_IO,
    ENCODING,
    INVALID_SOURCE,
    HTTP,
    INVALID_HTTP,
    REDIRECT,
}
