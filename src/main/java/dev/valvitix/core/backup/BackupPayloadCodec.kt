/*
 * Converts backup records to a tagged binary stream and parses such a stream back into a staging
 * sink, checking fields on both sides. A write emits a header of a constant and version 2, then
 * each record the caller's callback hands over as a type byte plus its fields, then a zero byte
 * and nine per-type counts. A read checks the header, accepts versions 1 and 2, and decodes and
 * validates each record before passing it to staging. It then requires the trailing counts to
 * match the records seen and the stream to end there. Cancellation checks run between steps, any
 * other failure surfaces as BackupFormatException, and a failed read aborts staging.
 */
package dev.valvitix.core.backup

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException

class BackupPayloadCodec {
    /**
     * The produce callback receives a sink and must call it once per record, synchronously, while
     * write is running; each call validates the record and appends it at once, so records land in
     * the stream in the order the caller emits them.
     */
    fun write(destination: OutputStream, checkCancelled: () -> Unit = {}, produce: ((BackupPayloadRecord) -> Unit) -> Unit) =
        try {
            val out = DataOutputStream(destination)
            // Index is record type minus one; a type outside 1..9 throws
            // ArrayIndexOutOfBoundsException here, which the catch below turns into
            // BackupFormatException.
            val counts = LongArray(TYPES)
            checkCancelled()
            out.writeInt(MAGIC)
            // Writers always emit version 2, so new backups always carry the Source display name
            // that version 1 lacks.
            out.writeInt(2)
            produce { record ->
                checkCancelled()
                validateScalar(record)
                // Refuses a record whose type count is already at Long.MAX_VALUE, so the increment
                // below cannot wrap to a negative trailer count.
                if (counts[record.type - 1] == Long.MAX_VALUE) throw BackupFormatException()
                out.writeByte(record.type)
                writeRecord(out, record)
                counts[record.type - 1]++
            }
            checkCancelled()
            // End marker followed by the per-type record counts
            out.writeByte(0)
            counts.forEach(out::writeLong)
            out.flush()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw BackupFormatException()
        }

    fun read(source: InputStream, staging: BackupPayloadStaging, checkCancelled: () -> Unit = {}) {
        // Set only after staging.parsed succeeds; the outer finally relies on it to abort staging
        // on every other exit, including cancellation.
        var parsed = false
        try {
            try {
                val input = DataInputStream(source)
            val counts = LongArray(TYPES)
            checkCancelled()
            if (input.readInt() != MAGIC) throw BackupFormatException()
            val version = input.readInt()
            // Version 1 streams stay readable; readRecord fills the Source display name with an
            // empty string for them, which validateScalar accepts.
            if (version !in 1..2) throw BackupFormatException()
            while (true) {
                checkCancelled()
                when (val type = input.readUnsignedByte()) {
                    // A zero type byte ends the record section; the per-type counts follow.
                    0 -> break
                    in 1..TYPES -> if (counts[type - 1] == Long.MAX_VALUE) throw BackupFormatException() else {
                        val record = readRecord(input, type, version)
                        try {
                            validateScalar(record)
                            checkCancelled()
                            // Staging sees only records that passed validation, and sees each one
                            // before it is counted.
                            staging.accept(record)
                            counts[type - 1]++
                        } finally {
                            (record as? BackupPayloadRecord.LocalFileChunk)?.bytes?.fill(0)
                        }
                    }
                    else -> throw BackupFormatException()
                }
            }
            val declared = LongArray(TYPES) { input.readLong() }
            // The recomputed counts must equal the declared ones in order, and read() must report
            // end of stream, so trailing bytes make the whole payload invalid.
            if (!counts.contentEquals(declared) || input.read() != -1) throw BackupFormatException()
            val end = ParsedBackupPayloadEnd(counts)
            checkCancelled()
            // Staging gets a chance to reject the whole payload before it is told parsing
            // finished.
            staging.validate(end)
            checkCancelled()
                staging.parsed(end)
                parsed = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw BackupFormatException()
            }
        } finally {
            // runCatching keeps a failing abort from hiding the exception that caused it.
            if (!parsed) runCatching { staging.abort() }
        }
    }

    /**
     * Field order here defines the wire layout and must match readRecord exactly; strings go
     * through text as a length-prefixed byte run.
     */
    private fun writeRecord(out: DataOutputStream, record: BackupPayloadRecord) = when (record) {
        is BackupPayloadRecord.Source -> { out.writeLong(record.ref); texts(out, record.kind, record.address, record.username, record.password, record.originalNamespace, record.displayName) }
        is BackupPayloadRecord.Channel -> { out.writeLong(record.source); out.writeLong(record.ref); texts(out, record.name, record.group, record.kind, record.url, record.externalId, record.icon, record.parent); out.writeInt(record.season); out.writeInt(record.episode); text(out, record.epgId); out.writeInt(record.catchupDays); text(out, record.catchupTemplate); out.writeBoolean(record.adult); text(out, record.originalNamespace); text(out, record.parentName) }
        is BackupPayloadRecord.Favorite -> { out.writeLong(record.source); out.writeLong(record.channel) }
        is BackupPayloadRecord.Progress -> { out.writeLong(record.source); out.writeLong(record.channel); writeProgress(out, record.position, record.duration, record.completed, record.updated) }
        is BackupPayloadRecord.Guide -> { out.writeLong(record.source); text(out, record.url) }
        is BackupPayloadRecord.LocalFileChunk -> { out.writeLong(record.source); out.writeLong(record.index); out.writeInt(record.bytes.size); out.write(record.bytes) }
        is BackupPayloadRecord.LocalFileEnd -> { out.writeLong(record.source); out.writeLong(record.chunks); out.writeLong(record.bytes) }
        is BackupPayloadRecord.OpaqueLibrary -> { out.writeLong(record.source); texts(out, record.originalNamespace, record.originalIdentity); out.writeBoolean(record.favorite); out.writeBoolean(record.progress != null); record.progress?.let { progress -> writeProgress(out, progress.position, progress.duration, progress.completed, progress.updated) } }
        is BackupPayloadRecord.Repair -> { out.writeLong(record.source); texts(out, record.originalNamespace, record.match, record.domainPayload) }
    }

    private fun readRecord(input: DataInputStream, type: Int, version: Int): BackupPayloadRecord = when (type) {
        // Only version 2 and later carry the trailing display name field for sources.
        1 -> BackupPayloadRecord.Source(input.readLong(), text(input), text(input), text(input), text(input), text(input), if (version >= 2) text(input) else "")
        2 -> BackupPayloadRecord.Channel(input.readLong(), input.readLong(), text(input), text(input), text(input), text(input), text(input), text(input), text(input), input.readInt(), input.readInt(), text(input), input.readInt(), text(input), bool(input), text(input), text(input))
        3 -> BackupPayloadRecord.Favorite(input.readLong(), input.readLong())
        4 -> BackupPayloadRecord.Progress(input.readLong(), input.readLong(), input.readLong(), input.readLong(), bool(input), input.readLong())
        5 -> BackupPayloadRecord.Guide(input.readLong(), text(input))
        6 -> {
            val source = input.readLong()
            val index = input.readLong()
            val length = input.readInt()
            // Chunk lengths of 1 to 65536 bytes are accepted, so a corrupt length cannot force a
            // huge allocation.
            if (length !in 1..65536) throw BackupFormatException()
            val bytes = ByteArray(length)
            try {
                input.readFully(bytes)
                BackupPayloadRecord.LocalFileChunk(source, index, bytes)
            } catch (failure: Exception) {
                // The partly filled buffer is zeroed before the failure propagates.
                bytes.fill(0)
                throw failure
            }
        }
        7 -> BackupPayloadRecord.LocalFileEnd(input.readLong(), input.readLong(), input.readLong())
        // A presence byte decides whether four progress fields follow; zero means the record
        // carries no progress.
        8 -> BackupPayloadRecord.OpaqueLibrary(input.readLong(), text(input), text(input), bool(input), if (bool(input)) OpaqueProgress(input.readLong(), input.readLong(), bool(input), input.readLong()) else null)
        9 -> BackupPayloadRecord.Repair(input.readLong(), text(input), text(input), text(input))
        else -> throw BackupFormatException()
    }

    /**
     * Runs on both write and read. Most ids must be positive, but OpaqueLibrary and Repair also
     * allow source 0; an OpaqueLibrary record must be a favorite, carry progress, or both.
     */
    private fun validateScalar(record: BackupPayloadRecord) { when (record) {
        is BackupPayloadRecord.Source -> { positive(record.ref); if (record.kind !in setOf("m3u", "file", "local", "xtream") || record.originalNamespace.isBlank() || record.displayName.length > 80 || record.displayName.trim() != record.displayName || record.displayName.any(Char::isISOControl)) throw BackupFormatException() }
        is BackupPayloadRecord.Channel -> { positive(record.source); positive(record.ref); if (record.kind !in setOf("live", "movie", "series", "episode") || record.season < 0 || record.episode < 0 || record.catchupDays < 0) throw BackupFormatException() }
        is BackupPayloadRecord.Favorite -> { positive(record.source); positive(record.channel) }
        is BackupPayloadRecord.Progress -> { positive(record.source); positive(record.channel); progress(record.position, record.duration, record.updated) }
        is BackupPayloadRecord.Guide -> positive(record.source)
        is BackupPayloadRecord.LocalFileChunk -> { positive(record.source); if (record.index < 0 || record.bytes.size !in 1..65536) throw BackupFormatException() }
        is BackupPayloadRecord.LocalFileEnd -> { positive(record.source); if (record.chunks < 0 || record.bytes < 0) throw BackupFormatException() }
        is BackupPayloadRecord.OpaqueLibrary -> { if (record.source < 0 || record.originalNamespace.isBlank() || record.originalIdentity.isBlank() || !record.favorite && record.progress == null) throw BackupFormatException(); record.progress?.let { progress(it.position, it.duration, it.updated) } }
        is BackupPayloadRecord.Repair -> { if (record.source < 0 || record.originalNamespace.isBlank() || record.match.isBlank()) throw BackupFormatException() }
    } }

    private fun text(out: DataOutputStream, value: String) {
        // A cheap check on char count before encoding; the byte check below still applies, since
        // multibyte characters expand. For example, 600,000 two-byte characters pass here but
        // encode to 1,200,000 bytes and fail below.
        if (value.length > MAX_TEXT_BYTES) throw BackupFormatException()
        val chars = value.toCharArray()
        val bytes = try { BackupPasswordKdf.utf8(chars) } finally { chars.fill('\u0000') }
        try {
            if (bytes.size > MAX_TEXT_BYTES) throw BackupFormatException()
            out.writeInt(bytes.size)
            out.write(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun text(input: DataInputStream): String {
        val size = input.readInt()
        // Lengths of 0 to 1,048,576 bytes are accepted; a negative or larger prefix ends the read
        // before anything is allocated.
        if (size !in 0..MAX_TEXT_BYTES) throw BackupFormatException()
        val bytes = ByteArray(size)
        return try {
            input.readFully(bytes)
            // Decoding uses REPORT, so invalid UTF-8 throws instead of being replaced with
            // substitute characters, and read turns that failure into a format error.
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
        } finally {
            bytes.fill(0)
        }
    }

    private fun texts(out: DataOutputStream, vararg values: String) = values.forEach { text(out, it) }

    // Strict boolean: only 0 or 1 are accepted
    private fun bool(input: DataInputStream) = when (input.readUnsignedByte()) {
        0 -> false
        1 -> true
        else -> throw BackupFormatException()
    }

    /**
     * Writes 25 bytes: two 8-byte longs, one flag byte and another long. The flag byte is always 0
     * or 1, so the strict bool reader accepts it.
     */
    private fun writeProgress(out: DataOutputStream, position: Long, duration: Long, completed: Boolean, updated: Long) {
        out.writeLong(position)
        out.writeLong(duration)
        out.writeBoolean(completed)
        out.writeLong(updated)
    }

    private fun positive(value: Long) { if (value <= 0) throw BackupFormatException() }

    private fun progress(position: Long, duration: Long, updated: Long) {
        if (position < 0 || duration < 0 || updated < 0) throw BackupFormatException()
    }

    companion object {
        const val MAGIC = 0x47524E50
        /**
         * Sets both the count array size and the trailer length, which is 9 longs, or 72 bytes.
         */
        const val TYPES = 9
        /**
         * Equals 1,048,576 bytes per encoded string.
         */
        const val MAX_TEXT_BYTES = 1 shl 20
    }
}
