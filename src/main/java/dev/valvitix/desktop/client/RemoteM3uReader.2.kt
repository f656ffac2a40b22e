package dev.valvitix.desktop.client

import java.net.ConnectException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.nio.charset.CharacterCodingException
import java.nio.charset.IllegalCharsetNameException
import java.nio.charset.UnsupportedCharsetException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.zip.ZipException
import javax.net.ssl.SSLException

/**
 * Turns any download failure into a RemotePlaylistFailure. Cancellation is rethrown and never
 * wrapped, even when it sits deep in the cause chain.
 */
internal fun sanitizedRemotePlaylistFailure(failure: Exception): RemotePlaylistFailure {
    if (failure is CancellationException) throw failure
    if (failure is RemotePlaylistFailure) return failure
    // Up to 8 causes, stopping at the first one already seen (cyclic cause chains).
    val causeChain = mutableListOf<Throwable>()
    var current: Throwable? = failure
    while (causeChain.size < 8) {
        val item = current ?: break
        if (causeChain.any { it === item }) break
        causeChain += item
        current = item.cause
    }
    causeChain.filterIsInstance<CancellationException>().firstOrNull()?.let { throw it }
    // A RemotePlaylistFailure found among the causes is returned as it is, so its status and
    // reason survive wrapping.
    return causeChain.filterIsInstance<RemotePlaylistFailure>().firstOrNull() ?: RemotePlaylistFailure(
        reason = when {
            // The first matching branch wins, so order decides mixed chains. For example, an
            // SSLException caused by a SocketTimeoutException reports DNS or TIMEOUT before TLS.
            causeChain.any { it is UnknownHostException || it is UnresolvedAddressException } ->
                RemotePlaylistFailureReason.DNS
            causeChain.any { it is SocketTimeoutException || it is TimeoutException } ->
                RemotePlaylistFailureReason.TIMEOUT
            causeChain.any { it is SSLException || it is CertificateException } ->
                RemotePlaylistFailureReason.TLS
            causeChain.any { it is ConnectException || it is NoRouteToHostException || it is SocketException } ->
                RemotePlaylistFailureReason.CONNECTION
            causeChain.any {
                it is CharacterCodingException || it is UnsupportedCharsetException ||
                    it is IllegalCharsetNameException || it is ZipException
            } -> RemotePlaylistFailureReason.ENCODING
            causeChain.any { it is URISyntaxException || it is MalformedURLException } ->
                RemotePlaylistFailureReason.INVALID_SOURCE
            else -> RemotePlaylistFailureReason.NETWORK_IO
        },
    )
}
