/*
 * Checks that a payload written by BackupPayloadCodec passes through PortableBackupCodec's
 * password encryption and comes back byte for byte. It also checks that a wrong password, a
 * changed byte or a truncated archive is refused. The payload is built once from one Source and
 * one Channel record. encrypt and decrypt run the codec over in-memory streams. decrypt feeds a
 * Sink, which records the plain fragments, the authenticated end and whether it was aborted. The
 * decrypted bytes are then parsed again through Staging, so the records and their counts can be
 * checked.
 */
package dev.valvitix.core.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PortableBackupCodecTest {
    private class Sink : BackupStagingSink {
        val bytes = ByteArrayOutputStream()
        var end: AuthenticatedBackupEnd? = null
        var aborted = false
        /**
         * Fragments arrive as slices of a larger buffer, so only offset up to offset plus length
         * is appended.
         */
        override fun accept(fragment: ByteArray, offset: Int, length: Int) = bytes.write(fragment, offset, length)
        override fun complete(end: AuthenticatedBackupEnd) { this.end = end }
        override fun abort() { aborted = true }
    }

    private class Staging : BackupPayloadStaging {
        val records = mutableListOf<BackupPayloadRecord>()
        var end: ParsedBackupPayloadEnd? = null
        override fun accept(record: BackupPayloadRecord) { records += record }
        override fun validate(end: ParsedBackupPayloadEnd) = Unit
        override fun parsed(end: ParsedBackupPayloadEnd) { this.end = end }
        override fun abort() = Unit
    }

    /**
     * Both tests encrypt these same bytes, so the plaintext a round trip must reproduce is fixed
     * for the test instance.
     */
    private val payload = ByteArrayOutputStream().also { out ->
        BackupPayloadCodec().write(out) { emit ->
            emit(BackupPayloadRecord.Source(1, "m3u", "http://host/list.m3u", "", "", "ns-1", "Casa"))
            emit(BackupPayloadRecord.Channel(1, 7, "Noticias", "Info", "live", "http://host/1", "", "", "", 0, 0, "news.es", 3, "", true))
        }
    }.toByteArray()

    private fun encrypt(password: String) = ByteArrayOutputStream().also {
        PortableBackupCodec().encrypt(ByteArrayInputStream(payload), it, password.toCharArray())
    }.toByteArray()

    private fun decrypt(archive: ByteArray, password: String) =
        Sink().also { PortableBackupCodec().decrypt(ByteArrayInputStream(archive), it, password.toCharArray()) }

    @Test
    fun `a payload round-trips through encryption`() {
        val archive = encrypt("contraseña larga")
        val sink = decrypt(archive, "contraseña larga")
        assertContentEquals(payload, sink.bytes.toByteArray())
        // A payload this small travels in one chunk, so the end reports 1 chunk and the payload's
        // full byte count.
        assertEquals(1L to payload.size.toLong(), sink.end!!.chunks to sink.end!!.bytes)

        val staging = Staging()
        BackupPayloadCodec().read(ByteArrayInputStream(sink.bytes.toByteArray()), staging)
        val (source, channel) = staging.records
        assertEquals("Casa", (source as BackupPayloadRecord.Source).displayName)
        channel as BackupPayloadRecord.Channel
        assertEquals(listOf("Noticias", "news.es"), listOf(channel.name, channel.epgId))
        assertTrue(channel.adult)
        // Each of the two counts read back is 1, one per record emitted above.
        assertEquals(1L to 1L, staging.end!!.count(1) to staging.end!!.count(2))
    }

    @Test
    fun `a wrong password or a damaged archive is refused`() {
        val archive = encrypt("correcta")
        // The middle byte is raised by one, so the damage lies inside the archive rather than at
        // either end.
        val damaged = archive.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        // Three cases: the intact archive with another password, the damaged archive, and the
        // archive missing its last byte; each must fail the same way.
        for ((bytes, password) in listOf(archive to "otra", damaged to "correcta", archive.copyOf(archive.size - 1) to "correcta")) {
            val sink = Sink()
            assertFailsWith<BackupFormatException> {
                PortableBackupCodec().decrypt(ByteArrayInputStream(bytes), sink, password.toCharArray())
            }
            // A refused archive must abort the sink and never deliver an authenticated end, so
            // partly decrypted bytes are never marked complete.
            assertTrue(sink.aborted)
            assertNull(sink.end)
        }
    }
}
