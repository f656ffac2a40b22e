/*
 * Encrypts a byte stream into a chunked, password-protected archive and decrypts such an archive
 * back into a staging sink, using a key derived from the password and a random per-archive salt.
 * encrypt writes a 40-byte header, then one AES-GCM record per chunk of up to CHUNK_BYTES bytes,
 * each preceded by a 9-byte frame, and ends with a FINAL record holding the chunk count and byte
 * total. decrypt checks every header field against the constants, reads records in strict counter
 * order and passes each authenticated chunk to the sink. It calls complete only after the trailer
 * matches and the stream is exhausted, and aborts the sink otherwise. Both paths bind the header
 * and each frame into the GCM tag as associated data, rethrow CancellationException, turn any
 * other failure into BackupFormatException, and zero the password and key bytes on exit.
 */
package dev.valvitix.core.backup

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps no fields, so calls share no state; each call derives its own key from a fresh or stored
 * salt.
 */
class PortableBackupCodec {
    fun encrypt(
        payload: InputStream,
        destination: OutputStream,
        password: CharArray,
        checkCancelled: () -> Unit = {},
    ) {
        // Start empty so the finally block can zero them even when an exception hits before they
        // are assigned.
        var passwordBytes = ByteArray(0)
        var key = ByteArray(0)
        // One buffer serves every chunk; it is zeroed after each write and again in finally.
        val compressed = ByteArray(CHUNK_BYTES)
        try {
            passwordBytes = BackupPasswordKdf.utf8(password)
            val random = SecureRandom()
            val salt = ByteArray(16).also(random::nextBytes)
            // This random prefix plus each record's 4-byte counter forms the 12-byte GCM nonce, so
            // no two records in one archive share a nonce.
            val prefix = ByteArray(8).also(random::nextBytes)
            val header = header(salt, prefix)
            key = BackupPasswordKdf.derive(passwordBytes, salt, ITERATIONS, checkCancelled)
            val out = DataOutputStream(destination)
            checkCancelled()
            out.write(header)

            var chunks = 0L
            var compressedTotal = 0L
            while (true) {
                // A return of 0 means the payload is exhausted, so an empty payload yields no data
                // records, only the FINAL record.
                val read = readChunk(payload, compressed, checkCancelled)
                if (read == 0) break
                // The counter must fit the unsigned 32-bit frame field, and the running total must
                // not overflow a Long.
                if (chunks >= MAX_COUNTER ||
                    compressedTotal > Long.MAX_VALUE - read
                ) {
                    throw BackupFormatException()
                }
                // The frame is written in the clear and also fed to GCM as associated data, so
                // changing its type, counter or length breaks authentication.
                val dataFrame = frame(DATA, chunks, read)
                val dataCiphertext = crypt(
                    mode = Cipher.ENCRYPT_MODE,
                    key = key,
                    prefix = prefix,
                    header = header,
                    recordFrame = dataFrame,
                    bytes = compressed,
                    length = read,
                )
                try {
                    checkCancelled()
                    out.write(dataFrame)
                    out.write(dataCiphertext)
                } finally {
                    dataCiphertext.fill(0)
                    compressed.fill(0)
                }
                chunks++
                compressedTotal += read.toLong()
            }

            // Final record carries the chunk count and byte total so truncation is detected.
            val trailer = ByteBuffer.allocate(16)
                .putLong(chunks)
                .putLong(compressedTotal)
                .array()
            // FINAL takes the next unused counter, so its nonce differs from every data record's:
            // three data records use 0, 1, 2 and FINAL uses 3 with trailer (3, total).
            val finalFrame = frame(FINAL, chunks, trailer.size)
            val finalCiphertext = crypt(
                mode = Cipher.ENCRYPT_MODE,
                key = key,
                prefix = prefix,
                header = header,
                recordFrame = finalFrame,
                bytes = trailer,
                length = trailer.size,
            )
            try {
                checkCancelled()
                out.write(finalFrame)
                out.write(finalCiphertext)
                out.flush()
            } finally {
                trailer.fill(0)
                finalCiphertext.fill(0)
            }
        } catch (cause: CancellationException) {
            // Cancellation passes through unchanged; every other failure becomes a
            // BackupFormatException without its cause.
            throw cause
        } catch (cause: Exception) {
            throw BackupFormatException()
        } finally {
            passwordBytes.fill(0)
            key.fill(0)
            compressed.fill(0)
        }
    }

    fun decrypt(
        archive: InputStream,
        staging: BackupStagingSink,
        password: CharArray,
        checkCancelled: () -> Unit = {},
    ) {
        var passwordBytes = ByteArray(0)
        var key = ByteArray(0)
        // Gates the abort in finally, so the sink is aborted on every exit except a verified FINAL
        // record.
        var completed = false
        try {
            val input = DataInputStream(archive)
            val header = ByteArray(HEADER_BYTES)
            checkCancelled()
            input.readFully(header)
            val parsed = ByteBuffer.wrap(header)
            // Fields are read in the order header() writes them, so a different iteration count or
            // chunk size rejects the archive before key derivation; the buffer then sits at the
            // salt.
            if (parsed.int != MAGIC ||
                parsed.get().toInt() != VERSION ||
                parsed.get().toInt() != KDF ||
                parsed.get().toInt() != AEAD ||
                parsed.get().toInt() != 0 ||
                parsed.int != ITERATIONS ||
                parsed.int != CHUNK_BYTES
            ) {
                throw BackupFormatException()
            }
            val salt = ByteArray(16).also(parsed::get)
            val prefix = ByteArray(8).also(parsed::get)
            passwordBytes = BackupPasswordKdf.utf8(password)
            key = BackupPasswordKdf.derive(passwordBytes, salt, ITERATIONS, checkCancelled)

            var chunks = 0L
            var decompressedTotal = 0L
            var partialDecompressed = false
            while (true) {
                checkCancelled()
                val recordFrame = ByteArray(FRAME_BYTES)
                input.readFully(recordFrame)
                val descriptor = ByteBuffer.wrap(recordFrame)
                val type = descriptor.get().toInt()
                // Masking reads the counter as unsigned, so a stored -1 becomes 4294967295 and
                // still compares correctly with chunks.
                val counter = descriptor.int.toLong() and 0xffff_ffffL
                val plaintextLength = descriptor.int
                // Counters must run 0, 1, 2 and so on, so a dropped, repeated or reordered record
                // is rejected before decryption.
                if (counter != chunks || counter > MAX_COUNTER) {
                    throw BackupFormatException()
                }
                if (type == DATA) {
                    // Only the last data chunk may be shorter than a full chunk.
                    if (plaintextLength !in 1..CHUNK_BYTES ||
                        partialDecompressed ||
                        chunks >= MAX_COUNTER ||
                        decompressedTotal > Long.MAX_VALUE - plaintextLength
                    ) {
                        throw BackupFormatException()
                    }
                } else if (type == FINAL) {
                    if (plaintextLength != 16) throw BackupFormatException()
                } else {
                    throw BackupFormatException()
                }

                // Plaintext length plus the 16-byte tag; a full chunk reads 65552 bytes.
                val ciphertext = ByteArray(plaintextLength + TAG_BYTES)
                var plaintext = ByteArray(0)
                try {
                    input.readFully(ciphertext)
                    plaintext = crypt(
                        mode = Cipher.DECRYPT_MODE,
                        key = key,
                        prefix = prefix,
                        header = header,
                        recordFrame = recordFrame,
                        bytes = ciphertext,
                        length = ciphertext.size,
                    )
                    if (plaintext.size != plaintextLength) throw BackupFormatException()
                    checkCancelled()
                    if (type == FINAL) {
                        val trailer = ByteBuffer.wrap(plaintext)
                        // The trailer must equal the number and total of data records actually
                        // accepted, which exposes a stream cut short before its last data record.
                        if (trailer.long != chunks || trailer.long != decompressedTotal) {
                            throw BackupFormatException()
                        }
                        checkCancelled()
                        // Any byte after the FINAL record rejects the archive.
                        if (input.read() != -1) throw BackupFormatException()
                        checkCancelled()
                        // complete runs only here; chunks already passed to accept are aborted if
                        // anything before this point fails.
                        staging.complete(AuthenticatedBackupEnd(chunks, decompressedTotal))
                        completed = true
                        break
                    }
                    staging.accept(plaintext, 0, plaintext.size)
                    partialDecompressed = plaintextLength < CHUNK_BYTES
                    chunks++
                    decompressedTotal += plaintextLength.toLong()
                } finally {
                    ciphertext.fill(0)
                    plaintext.fill(0)
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            throw BackupFormatException()
        } finally {
            passwordBytes.fill(0)
            key.fill(0)
            // A failing abort is swallowed so the exception already in flight is the one that
            // propagates.
            if (!completed) runCatching { staging.abort() }
        }
    }

    /**
     * Returns how many bytes were filled, less than the buffer size only when the stream ends; a
     * zero-length read falls back to the single-byte read, which blocks until a byte arrives or
     * returns -1 at end.
     */
    private fun readChunk(
        input: InputStream,
        buffer: ByteArray,
        checkCancelled: () -> Unit,
    ): Int {
        var offset = 0
        while (offset < buffer.size) {
            checkCancelled()
            val read = input.read(buffer, offset, buffer.size - offset)
            when {
                read < 0 -> break
                read == 0 -> {
                    checkCancelled()
                    val next = input.read()
                    if (next < 0) break
                    buffer[offset++] = next.toByte()
                }
                else -> offset += read
            }
        }
        return offset
    }

    /**
     * Layout is 4 magic + 1 version + 1 KDF + 1 AEAD + 1 zero byte + 4 iterations + 4 chunk size +
     * 16 salt + 8 prefix = 40 bytes, matching HEADER_BYTES.
     */
    private fun header(salt: ByteArray, prefix: ByteArray): ByteArray =
        ByteBuffer.allocate(HEADER_BYTES)
            .putInt(MAGIC)
            .put(VERSION.toByte())
            .put(KDF.toByte())
            .put(AEAD.toByte())
            .put(0.toByte())
            .putInt(ITERATIONS)
            .putInt(CHUNK_BYTES)
            .put(salt)
            .put(prefix)
            .array()

    /**
     * toInt keeps the low 32 bits, so counters above Int.MAX_VALUE are stored as negative ints
     * that decrypt masks back, e.g. 4294967295 is written as -1.
     */
    private fun frame(type: Int, counter: Long, length: Int): ByteArray {
        if (counter !in 0..MAX_COUNTER) throw BackupFormatException()
        return ByteBuffer.allocate(FRAME_BYTES)
            .put(type.toByte())
            .putInt(counter.toInt())
            .putInt(length)
            .array()
    }

    /**
     * Offset 1 for 4 bytes is the frame's counter field. Encryption returns ciphertext plus a
     * 128-bit tag; decryption checks that tag over the header, frame and ciphertext and throws on
     * mismatch, which the callers turn into BackupFormatException.
     */
    private fun crypt(
        mode: Int,
        key: ByteArray,
        prefix: ByteArray,
        header: ByteArray,
        recordFrame: ByteArray,
        bytes: ByteArray,
        length: Int,
    ): ByteArray {
        // Nonce is the random 8-byte prefix followed by the 4-byte record counter from the frame.
        val nonce = ByteBuffer.allocate(12)
            .put(prefix)
            .put(recordFrame, 1, 4)
            .array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            mode,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce),
        )
        cipher.updateAAD(header)
        cipher.updateAAD(recordFrame)
        return cipher.doFinal(bytes, 0, length)
    }

    /**
     * HEADER_BYTES and FRAME_BYTES must match the layouts built in header() and frame(), and
     * MAX_COUNTER is the largest unsigned 32-bit value.
     */
    companion object {
        const val MAGIC = 1196576322
        const val VERSION = 1
        const val KDF = 1
        const val AEAD = 1
        const val ITERATIONS = 600000
        const val CHUNK_BYTES = 65536
        const val HEADER_BYTES = 40
        const val FRAME_BYTES = 9
        const val TAG_BYTES = 16
        const val DATA = 1
        const val FINAL = 2
        const val MAX_COUNTER = 4294967295L
    }
}
