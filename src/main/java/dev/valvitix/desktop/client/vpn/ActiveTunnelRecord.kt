/*
 * Persists one record of the running tunnel (process id, config name and executable name) as a
 * single pipe-separated line in a fixed file inside a directory. save validates and writes it,
 * read parses it back, and clear deletes it only while it still names the given config.
 */
package dev.valvitix.desktop.client.vpn

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object ActiveTunnelRecord {
    private const val NAME = "grn-active-tunnel.txt"
    private val configName = Regex("""grn-[A-Za-z0-9]{1,64}\.ovpn""")
    private val imageName = Regex("""[A-Za-z0-9._-]{1,64}\.exe""")

    data class Entry(val pid: Long, val config: String, val image: String)

    fun save(directory: Path, entry: Entry) {
        // Validating with the same patterns read uses means anything save writes reads back
        // intact.
        require(entry.pid >= 0 && configName.matches(entry.config) && imageName.matches(entry.image))
        Files.createDirectories(directory)
        val temporary = Files.createTempFile(directory, ".grn-tunnel-", ".tmp")
        try {
            Files.writeString(temporary, "GRNT1|${entry.pid}|${entry.config}|${entry.image}", StandardCharsets.UTF_8)
            val target = directory.resolve(NAME)
            // The same-directory temp file plus atomic rename lets readers see either the old
            // record or the complete new one, never a partial line.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file no longer exists, so this only removes
            // leftovers when writing or moving failed.
            Files.deleteIfExists(temporary)
        }
    }

    fun read(directory: Path): Entry? {
        val file = directory.resolve(NAME)
        if (!Files.isRegularFile(file)) return null
        val parts = runCatching { Files.readString(file, StandardCharsets.UTF_8).trim().split('|') }.getOrNull()
        val pid = parts?.getOrNull(1)?.toLongOrNull()
        // An existing but malformed record yields a placeholder entry rather than null.
        if (parts == null || parts.size != 4 || parts[0] != "GRNT1" || pid == null || pid < 0 ||
            !configName.matches(parts[2]) || !imageName.matches(parts[3])
        ) return Entry(-1, "", "")
        return Entry(pid, parts[2], parts[3])
    }

    fun clear(directory: Path, config: String) {
        val entry = read(directory) ?: return
        if (entry.config == config) Files.deleteIfExists(directory.resolve(NAME))
    }
}
