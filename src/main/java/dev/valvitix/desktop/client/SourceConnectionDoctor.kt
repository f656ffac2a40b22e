/*
 * Decides whether a local file or a network source looks usable by reading at most 64 KiB of its
 * content and classifying that sample. diagnoseFile reads the sample from disk and turns the
 * playlist result into a local outcome. diagnose first validates the source and rejects addresses
 * that carry user info. It then makes one request without following redirects, to the authenticate
 * endpoint for xtream sources, and judges the body as either a playlist or Xtream login JSON. Both
 * methods call the caller's checkCancelled hook between blocking steps and rethrow
 * CancellationException; every other failure becomes a diagnosis value.
 */
package dev.valvitix.desktop.client

import com.google.gson.JsonParser
import dev.valvitix.core.sources.NetworkSource
import dev.valvitix.core.sources.XtreamAction
import dev.valvitix.core.sources.XtreamEndpoints
import dev.valvitix.core.sources.XtreamRequest
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

/**
 * Checks whether a local file or network source looks like a usable playlist, video manifest
 * or accepted Xtream account, reading at most a bounded sample of the content.
 */
internal class SourceConnectionDoctor {
    companion object {
        private const val REQUEST_TIMEOUT_MILLIS = 10_000
        private const val BODY_LIMIT = 64 * 1024
        /**
         * Limits the whole body read to 15 seconds in total, while REQUEST_TIMEOUT_MILLIS bounds
         * each single connect or read call.
         */
        private const val READ_DEADLINE_NANOS = 15L * 1_000_000_000L
        private const val KIND_XTREAM = "xtream"
    }

    fun diagnoseFile(
        path: Path,
        checkCancelled: () -> Unit = {},
    ): SourceDiagnosisResult {
        checkCancelled()
        return try {
            val attributes = Files.readAttributes(path, BasicFileAttributes::class.java)
            // Directories and other non-regular files count as unreadable, not missing.
            if (!attributes.isRegularFile) return SourceDiagnosisResult(SourceDiagnosis.LOCAL_UNREADABLE)
            Files.newInputStream(path).use { input ->
                val buffer = ByteArray(BODY_LIMIT)
                var length = 0
                // One read may return fewer bytes than asked, so this loops until end of file or
                // until 64 KiB is filled; anything past that is never looked at.
                while (length < buffer.size) {
                    checkCancelled()
                    val read = input.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                checkCancelled()
                val sample = String(buffer, 0, length, Charsets.UTF_8)
                val diagnosis = playlist(sample)
                // Maps PLAYLIST_HEADER to LOCAL_HEADER and keeps VIDEO_MANIFEST; INVALID_RESPONSE
                // becomes LOCAL_INVALID.
                SourceDiagnosisResult(
                    when (diagnosis) {
                        SourceDiagnosis.PLAYLIST_HEADER -> SourceDiagnosis.LOCAL_HEADER
                        SourceDiagnosis.VIDEO_MANIFEST -> SourceDiagnosis.VIDEO_MANIFEST
                        else -> SourceDiagnosis.LOCAL_INVALID
                    },
                )
            }
        } catch (cancelled: CancellationException) {
            // Rethrown first so that the generic Exception handler below cannot report a
            // cancellation as an unreadable file.
            throw cancelled
        } catch (_: NoSuchFileException) {
            SourceDiagnosisResult(SourceDiagnosis.LOCAL_MISSING)
        } catch (_: Exception) {
            SourceDiagnosisResult(SourceDiagnosis.LOCAL_UNREADABLE)
        }
    }

    fun diagnose(
        source: NetworkSource,
        checkCancelled: () -> Unit = {},
    ): SourceDiagnosisResult {
        checkCancelled()
        try {
            source.validate()
        } catch (_: Exception) {
            return SourceDiagnosisResult(SourceDiagnosis.INVALID_SOURCE)
        }
        // Addresses such as user:pass@host are rejected before any connection is opened.
        if (URI(source.address).userInfo != null) return SourceDiagnosisResult(SourceDiagnosis.INVALID_SOURCE)

        var connection: HttpURLConnection? = null
        return try {
            val target = if (source.kind == KIND_XTREAM) {
                XtreamEndpoints.api(XtreamRequest(source, XtreamAction.AUTHENTICATE))
            } else {
                source.address
            }
            checkCancelled()
            connection = (URI(target).toURL().openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so a 3xx response is reported as REDIRECT together
                // with its status.
                instanceFollowRedirects = false
                connectTimeout = REQUEST_TIMEOUT_MILLIS
                readTimeout = REQUEST_TIMEOUT_MILLIS
                useCaches = false
                setRequestProperty("User-Agent", "ValviTix-Desktop")
                // Asks for an uncompressed body so the sampled bytes are the text itself.
                setRequestProperty("Accept-Encoding", "identity")
            }
            val status = connection.responseCode
            checkCancelled()
            if (status in 300..399) return SourceDiagnosisResult(SourceDiagnosis.REDIRECT, status)
            if (status != HttpURLConnection.HTTP_OK) {
                // responseCode is -1 when no valid HTTP status can be read, and takeIf drops it so
                // that no status is reported.
                return SourceDiagnosisResult(SourceDiagnosis.HTTP_ERROR, status.takeIf { it >= 100 })
            }
            val sample = connection.inputStream.use { input ->
                val buffer = ByteArray(BODY_LIMIT)
                var length = 0
                val deadline = System.nanoTime() + READ_DEADLINE_NANOS
                while (length < buffer.size) {
                    checkCancelled()
                    // Each read gets whatever is left of the 15-second budget, capped at 10
                    // seconds. Early on, 15000 ms remain and the timeout is set to 10000; after
                    // 14.5 s it is set to 500. The value is kept at 1 or more because a timeout of
                    // 0 means no limit.
                    val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                    // Thrown so that the handler below reports an exhausted budget as TIMEOUT.
                    if (remaining <= 0L) throw SocketTimeoutException()
                    connection.readTimeout = remaining.coerceAtMost(REQUEST_TIMEOUT_MILLIS.toLong()).coerceAtLeast(1L).toInt()
                    val read = input.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                checkCancelled()
                String(buffer, 0, length, Charsets.UTF_8)
            }
            val diagnosis = if (source.kind == KIND_XTREAM) authentication(sample) else playlist(sample)
            SourceDiagnosisResult(diagnosis, status)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: UnknownHostException) {
            SourceDiagnosisResult(SourceDiagnosis.DNS)
        } catch (_: SSLException) {
            SourceDiagnosisResult(SourceDiagnosis.TLS)
        } catch (_: SocketTimeoutException) {
            SourceDiagnosisResult(SourceDiagnosis.TIMEOUT)
        } catch (_: Exception) {
            SourceDiagnosisResult(SourceDiagnosis.CONNECTION)
        } finally {
            // Runs on every path, including the early returns for redirects and HTTP errors.
            connection?.disconnect()
        }
    }

    private fun playlist(sample: String): SourceDiagnosis {
        // Strips a byte order mark and leading whitespace so the header check sees the first real
        // text.
        val trimmed = sample.trimStart('\uFEFF', ' ', '\r', '\n', '\t')
        if (!trimmed.startsWith("#EXTM3U")) return SourceDiagnosis.INVALID_RESPONSE
        // Any line that starts with an HLS "#EXT-X-" tag makes the sample a video manifest; a bare
        // #EXTM3U header makes it a playlist.
        return if (trimmed.lineSequence().any { it.startsWith("#EXT-X-") }) {
            SourceDiagnosis.VIDEO_MANIFEST
        } else {
            SourceDiagnosis.PLAYLIST_HEADER
        }
    }

    /**
     * For example, {"user_info":{"auth":1,"status":"Active"}} gives auth "1" and status "active",
     * so the result is XTREAM_ACCEPTED. Malformed JSON or a root that is not an object throws and
     * ends as INVALID_RESPONSE.
     */
    private fun authentication(sample: String): SourceDiagnosis = try {
        val root = JsonParser.parseString(sample).asJsonObject
        val user = root.getAsJsonObject("user_info")
        val auth = user?.get("auth")?.asString
        val status = user?.get("status")?.asString?.lowercase()
        when (auth) {
            "1", "true" -> when {
                status in setOf("expired", "banned", "disabled") -> SourceDiagnosis.ACCOUNT_INACTIVE
                // A missing status or any unknown status is treated as an invalid response, even
                // when auth succeeded.
                status != "active" -> SourceDiagnosis.INVALID_RESPONSE
                else -> SourceDiagnosis.XTREAM_ACCEPTED
            }

            "0", "false" -> SourceDiagnosis.ACCESS_REJECTED
            else -> SourceDiagnosis.INVALID_RESPONSE
        }
    } catch (_: Exception) {
        SourceDiagnosis.INVALID_RESPONSE
    }
}
