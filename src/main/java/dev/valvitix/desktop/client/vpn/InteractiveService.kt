/*
 * Starts a process through a local named-pipe service. start writes a UTF-16LE message of three
 * NUL-terminated fields, reads one reply and turns it into a process id with parseReply. The pipe
 * comes back open alongside the id, so the caller owns it and must close it, while any failure
 * closes it before rethrowing.
 */
package dev.valvitix.desktop.client.vpn

import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.Path

object InteractiveService {
    const val PIPE = "\\\\.\\pipe\\openvpn\\service"

    fun startupMessage(workDir: String, options: String, stdin: String): ByteArray =
        "$workDir\u0000$options\u0000$stdin\u0000".toByteArray(StandardCharsets.UTF_16LE)

    fun parseReply(reply: String): Result<Long> {
        val lines = reply.trim('\u0000', ' ', '\n', '\r').split('\n').map(String::trim)
        val code = lines.firstOrNull()?.removePrefix("0x")?.toLongOrNull(16)
            ?: return Result.failure(IllegalStateException("Respuesta no válida del servicio de OpenVPN."))
        if (code != 0L) {
            val message = lines.drop(1).joinToString(" ")
            return Result.failure(
                IllegalStateException(message.ifBlank { "Error 0x%08x".format(code) }),
            )
        }
        // On success the id is the first later line starting with 0x, e.g.
        // "0x00000000\n0x1a2c\nProcess ID" yields 6700; a nonzero first code fails with the
        // remaining text instead.
        return lines.drop(1).firstNotNullOfOrNull { line ->
            line.takeIf { it.startsWith("0x") }?.removePrefix("0x")?.toLongOrNull(16)
        }?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException(
                "El servicio no indicó el proceso de OpenVPN: " +
                    lines.joinToString(" | ").take(200),
            ))
    }

    fun start(workDir: Path, options: String, stdin: String): Pair<Long, RandomAccessFile> {
        val pipe = RandomAccessFile(PIPE, "rw")
        try {
            pipe.write(startupMessage(workDir.toString(), options, stdin))
            val buffer = ByteArray(4096)
            // A single read of at most 4096 bytes is taken as the whole reply.
            val read = pipe.read(buffer)
            check(read > 0) { "El servicio de OpenVPN no respondió." }
            val pid = parseReply(String(buffer, 0, read, StandardCharsets.UTF_16LE)).getOrThrow()
            return pid to pipe
        } catch (failure: Exception) {
            runCatching { pipe.close() }
            throw failure
        }
    }
}
