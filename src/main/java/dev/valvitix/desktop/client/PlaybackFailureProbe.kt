/*
 * Probes a playback address with a small HTTP request and turns an error status into a cause the
 * user can read. Both start methods queue the probe on one shared single-thread executor, so
 * probes run one after another. Each reports through its callback on that worker thread. If the
 * executor refuses the task, the callback runs at once on the caller's thread with UNKNOWN. The
 * inspect path also reports whether the failure looks worth retrying, while status returns only
 * the code.
 */
package dev.valvitix.desktop.client

import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import javax.net.ssl.SSLException

internal object PlaybackFailureProbe {
    enum class Cause(val message: String?) {
        ACCESS("La fuente rechazó la solicitud. Revisa el acceso y la dirección."),
        MISSING("Tu proveedor no tiene este contenido disponible ahora. Prueba otro o actualiza la lista."),
        LIMIT("Tu proveedor indica demasiadas conexiones a la vez. Cierra la reproducción en otros dispositivos y vuelve a intentarlo."),
        UNKNOWN(null),
    }

    /**
     * Its one thread is a daemon, so pending probes never keep the JVM running.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "grn-failure-probe").apply { isDaemon = true }
    }

    /**
     * Null and any code not listed map to UNKNOWN, whose message is null; for example 403 gives
     * ACCESS and 500 gives UNKNOWN.
     */
    fun classify(status: Int?): Cause = when (status) {
        401, 403 -> Cause.ACCESS
        404, 410 -> Cause.MISSING
        429, 509 -> Cause.LIMIT
        else -> Cause.UNKNOWN
    }

    fun start(address: String, onCause: (Cause) -> Unit) {
        try {
            worker.execute { onCause(classify(status(address))) }
        } catch (_: RejectedExecutionException) {
            onCause(Cause.UNKNOWN)
        }
    }

    fun startWithRecoveryPolicy(
        address: String,
        onResult: (Cause, Boolean) -> Unit,
    ) {
        try {
            worker.execute {
                // The first value is the status, kept only when it is 400 or above; the second is
                // the retry flag.
                val result = inspect(address)
                onResult(classify(result.first), result.second)
            }
        } catch (_: RejectedExecutionException) {
            onResult(Cause.UNKNOWN, false)
        }
    }

    internal fun inspect(
        address: String,
        timeoutMillis: Int = 6_000,
    ): Pair<Int?, Boolean> {
        val connection = try {
            val target = URL(address)
            // A scheme other than http or https is reported as no status and not recoverable
            // before openConnection is called.
            if (target.protocol !in setOf("http", "https")) return null to false
            target.openConnection() as? HttpURLConnection ?: return null to false
        } catch (_: Exception) {
            return null to false
        }
        return try {
            // Redirects are not followed, so a 3xx is read as its own status and then dropped
            // because it is below 400.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            // Asks for only the first byte, so a server that honours ranges sends almost none of
            // the stream.
            connection.setRequestProperty("Range", "bytes=0-0")
            connection.setRequestProperty("User-Agent", "ValviTix")
            val status = connection.responseCode
            // For example, 503 and 408 are recoverable, while 501, 505 and 404 are not.
            val recoverable = status in setOf(408, 429, 509) ||
                // Any other 5xx counts as recoverable, except 501 and 505.
                (status in 500..599 && status !in setOf(501, 505))
            // A 206 or any other success yields a null status with the flag false.
            status.takeIf { it >= 400 } to recoverable
        } catch (_: SSLException) {
            null to false
        } catch (_: ProtocolException) {
            null to false
        } catch (_: IOException) {
            null to true
        } catch (_: Exception) {
            null to false
        } finally {
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Sends the same probe as inspect but sets GET explicitly, and turns every exception into null
     * instead of judging whether to retry.
     */
    internal fun status(address: String, timeoutMillis: Int = 6_000): Int? {
        val connection = try {
            val target = URL(address)
            if (target.protocol != "http" && target.protocol != "https") return null
            target.openConnection() as? HttpURLConnection ?: return null
        } catch (_: Exception) {
            return null
        }
        return try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.requestMethod = "GET"
            connection.setRequestProperty("Range", "bytes=0-0")
            connection.setRequestProperty("User-Agent", "ValviTix")
            connection.responseCode.takeIf { it >= 400 }
        } catch (_: Exception) {
            null
        } finally {
            runCatching { connection.disconnect() }
        }
    }
}
