/*
 * Opens an M3U playlist over HTTP or HTTPS and returns either a byte stream or a character reader
 * whose reads check a cancellation callback before and after each call. openBinary validates the
 * address and follows redirects by hand, asking for consent when a hop changes host or port or
 * drops from HTTPS to HTTP. It then decodes an identity or gzip body and reads a charset from
 * Content-Type. Once returned, the stream owns the connection, and closing it disconnects.
 * Exceptions from reads, closes and openBinary pass through safe, which maps them to
 * RemotePlaylistFailure.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.NetworkSource
import java.io.FilterInputStream
import java.io.FilterReader
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import java.nio.charset.UnsupportedCharsetException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException
import javax.net.ssl.SSLException

object RemoteM3uReader {
    /**
     * Uses the charset named by Content-Type, or UTF-8 when none is given. The second cancellation
     * check lets a cancel that lands during a blocking read surface even though that read returned
     * data.
     */
    fun open(address: String,allowExternalRedirects:Boolean,checkCancelled:()->Unit):OpenPlaylist{
        val opened=openBinary(address,allowExternalRedirects,checkCancelled)
        val reader=InputStreamReader(opened.input,opened.charset?:Charsets.UTF_8)
        return OpenPlaylist(object:FilterReader(reader){
            override fun read(buffer:CharArray,offset:Int,length:Int)=safe{
                checkCancelled()
                super.read(buffer,offset,length).also{checkCancelled()}
            }
            override fun read()=safe{ checkCancelled(); super.read().also{checkCancelled()} }
            override fun close()=safe{super.close()}
        },opened.baseUrl)
    }
    fun openBinary(address:String,allowExternalRedirects:Boolean,checkCancelled:()->Unit):OpenRemoteBytes=safe{
        // Any validation failure becomes INVALID_SOURCE, and the original exception is dropped.
        try{NetworkSource("m3u",address).validate()}catch(e:Exception){throw RemotePlaylistFailure(reason=RemotePlaylistFailureReason.INVALID_SOURCE)}
        var current=validatedUri(address)
        // Allows six requests in total (redirect 0 through 5), so at most five redirects are
        // followed.
        repeat(6){ redirect ->
            checkCancelled()
            val connection=(current.toURL().openConnection() as HttpURLConnection)
            // transferred tells the finally block whether the returned stream now owns the
            // connection and must not be disconnected here.
            var transferred=false
            var primary:Throwable?=null
            try{
                // Redirects are handled by hand so that every hop goes through validatedUri and
                // the consent check.
                connection.instanceFollowRedirects=false
                connection.connectTimeout=10_000
                // A read that stalls for 2 seconds throws SocketTimeoutException, which safe maps
                // to TIMEOUT.
                connection.readTimeout=2_000
                connection.useCaches=false
                connection.setRequestProperty("Accept-Encoding","identity")
                connection.setRequestProperty("User-Agent","ValviTix-DesktopPrototype")
                val status=connection.responseCode
                checkCancelled()
                // HttpURLConnection reports -1 when the status line can't be parsed, and that
                // value lands here as INVALID_HTTP.
                if(status !in 100..599) throw RemotePlaylistFailure(status,RemotePlaylistFailureReason.INVALID_HTTP)
                if(status in setOf(301,302,303,307,308)){
                    // The last attempt may not be another redirect.
                    if(redirect==5) throw RemotePlaylistFailure(reason=RemotePlaylistFailureReason.REDIRECT)
                    val location=connection.getHeaderField("Location")?:throw RemotePlaylistFailure(reason=RemotePlaylistFailureReason.REDIRECT)
                    // A relative Location is resolved against the current URI and must pass the
                    // same scheme, host and user-info rules; any failure is reported as REDIRECT.
                    val next=try{validatedUri(current.resolve(location).toString())}catch(e:Exception){throw RemotePlaylistFailure(reason=RemotePlaylistFailureReason.REDIRECT)}
                    val externalRedirect=next.host!=current.host || port(next)!=port(current)
                    val downgrade=current.scheme=="https" && next.scheme=="http"
                    if((externalRedirect||downgrade) && !allowExternalRedirects) throw RedirectConsentRequired()
                    current=next
                } else if(status !in 200..299||status==206) throw RemotePlaylistFailure(status)
                else{
                    val encoding=connection.getHeaderField("Content-Encoding")?.lowercase()
                    val raw=connection.inputStream
                    val decoded=try{when(encoding){
                        null,"","identity"->raw
                        "gzip"->GZIPInputStream(raw)
                        else->throw RemotePlaylistFailure(reason=RemotePlaylistFailureReason.ENCODING)
                    }}catch(failure:Exception){
                        // A close failure is recorded as a fresh, detail-free
                        // RemotePlaylistFailure so that the close exception itself is not
                        // attached.
                        try{raw.close()}catch(e:Exception){failure.addSuppressed(RemotePlaylistFailure())}
                        throw safe{failure}
                    }
                    // For example, text/plain; Charset="ISO-8859-1" captures ISO-8859-1. A missing
                    // header or parameter gives null here.
                    val charsetName=Regex("""charset=\s*["']?([^;"'\s]+)""",RegexOption.IGNORE_CASE).find(connection.contentType.orEmpty())?.groupValues?.get(1)
                    // An unknown or illegal charset name becomes ENCODING, and the already opened
                    // body is closed first.
                    val charset=try{charsetName?.let(Charset::forName)}catch(e:Exception){
                        val failure=RemotePlaylistFailure(reason=RemotePlaylistFailureReason.ENCODING)
                        try{decoded.close()}catch(ignored:Exception){failure.addSuppressed(RemotePlaylistFailure())}
                        throw failure
                    }
                    // Set just before the return so that the finally block leaves the connection
                    // open for the stream.
                    transferred=true
                    // The base URL is the final address after all redirects, in ASCII form.
                    return OpenRemoteBytes(object:FilterInputStream(decoded){
                        override fun read(buffer:ByteArray,offset:Int,length:Int)=safe{
                            checkCancelled()
                            super.read(buffer,offset,length).also{checkCancelled()}
                        }
                        override fun read()=safe{checkCancelled(); super.read().also{checkCancelled()}}
                        // Disconnects even when closing the body throws, passing that close
                        // failure so a disconnect failure is added to it as suppressed.
                        override fun close()=safe{var closeFailure:Throwable?=null;try{super.close()}catch(failure:Throwable){closeFailure=failure;throw failure}finally{disconnect(connection,closeFailure)}}
                    },charset,current.toASCIIString())
                }
            }catch(failure:Throwable){
                // Kept so that a later disconnect failure is suppressed into this exception
                // instead of replacing it.
                primary=failure
                throw failure
            }finally{
                if(!transferred) disconnect(connection,primary)
            }
        }
        throw RemotePlaylistFailure(reason=RemotePlaylistFailureReason.REDIRECT)
    }
    /**
     * A disconnect exception is swapped for a detail-free failure: it is thrown alone when nothing
     * else failed, and otherwise suppressed into the primary exception.
     */
    private fun disconnect(connection:HttpURLConnection,primary:Throwable?)=try{connection.disconnect()}catch(e:Throwable){val safe=RemotePlaylistFailure();if(primary==null) throw safe else primary.addSuppressed(safe)}
    /**
     * Cancellation and existing RemotePlaylistFailure pass through unchanged. Any other Exception
     * is mapped, and Errors are not caught.
     */
    private inline fun<T> safe(action:()->T):T=try{action()}catch(failure:CancellationException){throw failure}catch(failure:RemotePlaylistFailure){throw failure}catch(failure:Exception){throw sanitizedRemotePlaylistFailure(failure)}
    private fun validatedUri(address:String):URI{
        val uri=try{URI(address)}catch(e:Exception){throw RemotePlaylistFailure(reason=RemotePlaylistFailureReason.INVALID_SOURCE)}
        // Only http and https with a non-blank host and no user info are accepted.
        if(uri.scheme !in setOf("http","https") || uri.host.isNullOrBlank() || uri.userInfo!=null) throw RemotePlaylistFailure(reason=RemotePlaylistFailureReason.INVALID_SOURCE)
        return uri
    }
    private fun port(uri:URI)=if(uri.port>=0)uri.port else if(uri.scheme=="https")443 else 80
}

/**
 * The checks run in order and the first match wins. For example, an SSLException caused by a
 * SocketTimeoutException yields TIMEOUT, because timeouts are tested before TLS.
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
    // A cancellation anywhere in the chain is rethrown as is, even when it is wrapped.
    causeChain.filterIsInstance<CancellationException>().firstOrNull()?.let { throw it }
    // A RemotePlaylistFailure nested in the chain is returned instead of building a new one.
    return causeChain.filterIsInstance<RemotePlaylistFailure>().firstOrNull() ?: RemotePlaylistFailure(
        reason = when {
            causeChain.any { it is UnknownHostException || it is UnresolvedAddressException } ->
                RemotePlaylistFailureReason.DNS
            causeChain.any { it is SocketTimeoutException || it is TimeoutException } ->
                RemotePlaylistFailureReason.TIMEOUT
            causeChain.any { it is SSLException || it is CertificateException } ->
                RemotePlaylistFailureReason.TLS
            // ConnectException and NoRouteToHostException are SocketException subclasses, so this
            // branch catches remaining socket errors once the DNS, timeout and TLS checks have
            // failed.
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
