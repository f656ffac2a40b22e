/*
 * Stores one directory path in a protected record file, runtime.dpapi, under a fixed root. save
 * builds a tagged, length-prefixed plaintext, passes it through the IdentityProtector, writes it
 * to a temp file and atomically moves it over the record, while read reverses this through decode.
 * Both run inside safely, which turns failures into RuntimeConfigUnavailable, and inside locked,
 * which holds an OS lock on runtime.lock across processes; @Synchronized orders threads sharing
 * one instance.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.identity.IdentityProtector
import dev.valvitix.desktop.client.identity.WindowsUserDpapiProtector
import dev.valvitix.desktop.proof.RuntimeConfig
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

internal class RuntimeConfigStore internal constructor(root: Path, private val protector: IdentityProtector) {
    /**
     * Kept absolute and normalized so the toRealPath equality checks can pass only when no link
     * redirects the path.
     */
    private val root = root.toAbsolutePath().normalize()
    private val record = this.root.resolve("runtime.dpapi")
    private val tag = "GRN-RUNTIME-1\u0000".toByteArray(Charsets.US_ASCII)

    @Synchronized
    fun read(): Path? = safely {
        // A missing root means nothing was saved, and returning here avoids locked, which would
        // create the directory.
        if (!known(root)) return@safely null
        locked { if (known(record)) decode(readRecord()) else null }
    }

    @Synchronized
    fun save(config: RuntimeConfig, authorized: () -> Boolean): RuntimeWriteResult = safely {
        // authorized is checked again before each later step, and any false result returns
        // saved=false without touching the record.
        if (!authorized()) return@safely RuntimeWriteResult(false)
        locked {
            // An existing record must still be readable before it is replaced.
            if (known(record)) decode(readRecord())
            if (!authorized()) return@locked RuntimeWriteResult(false)
            val text = config.location.directory.toString()
            val bytes = text.toByteArray(Charsets.UTF_8)
            // An empty path or one over 32768 bytes fails this check, which safely reports as
            // RuntimeConfigUnavailable.
            check(bytes.size in 1..32_768)
            // Record layout: tag, big-endian length, UTF-8 directory.
            val header = ByteBuffer.allocate(4).putInt(bytes.size).array()
            // For a 7-byte directory the plaintext is 14 tag bytes, 4 length bytes and 7 path
            // bytes, 25 in all.
            val plain = tag + header + bytes
            bytes.fill(0)
            val protected = try { protector.protect(plain) } finally { plain.fill(0) }
            var incoming: Path? = null
            var committed = false
            var warning = false
            try {
                if (!authorized()) return@locked RuntimeWriteResult(false)
                // Creating the temp file inside root keeps the atomic move on one file system.
                incoming = Files.createTempFile(root, "runtime-", ".tmp")
                FileChannel.open(incoming, StandardOpenOption.WRITE).use { channel ->
                    val buffer = ByteBuffer.wrap(protected)
                    while (buffer.hasRemaining()) channel.write(buffer)
                    // Data is forced to disk before the move, so the record is only replaced by
                    // fully written content.
                    channel.force(true)
                }
                if (!authorized()) return@locked RuntimeWriteResult(false)
                Files.move(incoming, record, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                committed = true
            } finally {
                protected.fill(0)
                // After a successful move the temp path is gone and deletion does nothing; a
                // failed delete after commit only sets the warning, but before commit it fails the
                // save.
                incoming?.let {
                    try {
                        Files.deleteIfExists(it)
                    } catch (_: Exception) {
                        if (committed) warning = true else throw RuntimeConfigUnavailable()
                    }
                }
            }
            RuntimeWriteResult(committed, warning)
        }
    }

    private fun decode(cipher: ByteArray): Path {
        // Protector failures become RuntimeConfigUnavailable, while any layout or path problem
        // below becomes RuntimeConfigCorrupt.
        val plain = try { protector.unprotect(cipher) }
        catch (_: Exception) { throw RuntimeConfigUnavailable() }
        catch (_: LinkageError) { throw RuntimeConfigUnavailable() }
        finally { cipher.fill(0) }
        try {
            // Smallest valid plaintext is the 14-byte tag, 4 length bytes and one path byte, 19
            // bytes.
            check(plain.size >= tag.size + 4 + 1)
            val input = ByteBuffer.wrap(plain)
            val actualTag = ByteArray(tag.size).also(input::get)
            check(actualTag.contentEquals(tag))
            val size = input.getInt()
            // The length must equal the remaining bytes exactly, so trailing data is rejected.
            check(size in 1..32_768 && input.remaining() == size)
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val text = decoder.decode(input).toString()
            return Path.of(text).also {
                // Only local, absolute, already-normalized paths are accepted.
                check(it.isAbsolute && !text.startsWith("\\\\") &&
                  it.normalize() == it)
            }
        } catch (_: Exception) {
            throw RuntimeConfigCorrupt()
        } finally {
            plain.fill(0)
        }
    }

    private fun readRecord(): ByteArray {
        // Rejects a symlinked record or one whose real path differs from the normalized one.
        check(Files.isRegularFile(record, LinkOption.NOFOLLOW_LINKS) && record.toRealPath() == record)
        // Bounds the size before the whole file is read into memory.
        check(Files.size(record) in 1..65_536L)
        return Files.readAllBytes(record)
    }

    /**
     * Creates root if missing, checks that root and the lock file are not links, then runs block
     * under an exclusive lock released when block returns or throws.
     */
    private fun <T> locked(block: () -> T): T {
        if (!known(root)) Files.createDirectories(root)
        check(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) && root.toRealPath() == root)
        val lock = root.resolve("runtime.lock")
        if (known(lock)) check(Files.isRegularFile(lock, LinkOption.NOFOLLOW_LINKS) && lock.toRealPath() == lock)
        FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use { return block() }
        }
    }

    private fun known(path: Path): Boolean {
        // A path whose existence cannot be determined fails the check below instead of counting as
        // absent.
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) return false
        check(Files.exists(path, LinkOption.NOFOLLOW_LINKS))
        return true
    }

    /**
     * RuntimeConfigUnavailable passes through unchanged; any other Exception or LinkageError is
     * replaced by it.
     */
    private fun <T> safely(block: () -> T): T = try { block() } catch (failure: RuntimeConfigUnavailable) {
        throw failure
    } catch (_: Exception) { throw RuntimeConfigUnavailable() } catch (_: LinkageError) { throw RuntimeConfigUnavailable() }
    override fun toString() = "RuntimeConfigStore([redacted])"

    companion object {
        fun forWindowsUser(): RuntimeConfigStore {
            // LOCALAPPDATA must be set and absolute, or no store is created.
            val base = System.getenv("LOCALAPPDATA")?.let(Path::of)
                ?.takeIf(Path::isAbsolute) ?: throw RuntimeConfigUnavailable()
            return RuntimeConfigStore(base.resolve("ValviTix/runtime-config"), WindowsUserDpapiProtector())
        }
    }
}
