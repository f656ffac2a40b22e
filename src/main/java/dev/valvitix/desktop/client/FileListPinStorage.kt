/*
 * Stores list pins for ListPinVault in a properties file. Each call rereads the whole file, and
 * each change rewrites it. Reads treat an absent file as empty properties and an unreadable file
 * as null. Because put and remove refuse to write after a null read, a failed read never
 * overwrites existing pins with an empty set.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.security.ListPinVault

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Java [Properties] file holding list pins. Every write goes to a temporary
 * file that is atomically moved over the live file.
 */
class FileListPinStorage(private val file: Path) : ListPinVault.Storage {
    /** What [get] returns when the file exists but cannot be read; distinct
     *  from null, which means the entry is absent. */
    private val unreadable = "unreadable"

    @Synchronized private fun read(): Properties? {
        val result = Properties()
        return try {
            Files.newInputStream(file).use { result.load(it) }
            result
        } catch (_: NoSuchFileException) {
            result          // absent file: empty properties
        } catch (_: Exception) {
            null            // present but unreadable
        }
    }

    @Synchronized private fun write(properties: Properties): Boolean = try {
        Files.createDirectories(file.parent)
        // The temporary file is created in the target directory so the atomic move stays on one
        // file system.
        val temporary = Files.createTempFile(file.parent, ".list-pins-", ".tmp")
        try {
            Files.newOutputStream(temporary).use { properties.store(it, null) }
            Files.move(
                temporary, file,
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
            true
        } finally {
            // This also runs after a successful move, when the temporary name no longer exists, so
            // the delete does nothing then.
            Files.deleteIfExists(temporary)
        }
    } catch (_: Exception) {
        false
    }

    /** Keys in the file; empty when the file is absent or unreadable. */
    override fun keys(): Set<String> = read()?.stringPropertyNames() ?: emptySet()

    override fun get(key: String): String? {
        // Returns the unreadable marker instead of null so callers cannot mistake a read failure
        // for a missing pin.
        val properties = read() ?: return unreadable
        return properties.getProperty(key)
    }

    // Read and write run under one lock, so concurrent changes to other keys are not lost.
    @Synchronized override fun put(key: String, value: String): Boolean {
        val properties = read() ?: return false
        properties.setProperty(key, value)
        return write(properties)
    }

    @Synchronized override fun remove(key: String): Boolean {
        val properties = read() ?: return false
        properties.remove(key)
        return write(properties)
    }
}
