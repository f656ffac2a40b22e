/*
 * Holds one saved catalog source of kind file, m3u or xtream, and rejects bad field combinations
 * at construction, so a failed require throws IllegalArgumentException. sameScope and
 * scopeFingerprint both reduce a source to its scope: the normalized path for files, or the
 * canonical address (plus username for xtream) for network kinds. The password is never part of a
 * scope, so sources that differ only by password match. The companion factories build instances
 * from a Path or a NetworkSource and still pass through the same init checks.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.NetworkSource
import java.net.URI
import java.nio.ByteBuffer
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale

data class SavedCatalogSource(
    val kind: String,
    val address: String = "",
    val username: String = "",
    val password: String = "",
    val privateFile: String = "",
) {
    init {
        require(kind in setOf("file", "m3u", "xtream"))
        if (kind == "file") {
            // A file source carries only its path; any address or credential fails here.
            require(privateFile.isNotBlank() && address.isEmpty() && username.isEmpty() && password.isEmpty())
            require(Path.of(privateFile).isAbsolute)
        } else {
            // Network kinds need a non-blank address and no file path; NetworkSource.validate then
            // applies its own checks.
            require(address.isNotBlank() && privateFile.isEmpty())
            NetworkSource(kind, address, username, password).validate()
        }
        // m3u sources may not carry credentials, which is why scope checks ignore username for
        // m3u.
        require(kind != "m3u" || (username.isEmpty() && password.isEmpty()))
    }

    /**
     * Hides the address, credentials and path so they stay out of logs.
     */
    override fun toString(): String = "SavedCatalogSource($kind, [redacted])"

    fun sameScope(other: SavedCatalogSource): Boolean = kind == other.kind && if (kind == "file") {
        Path.of(privateFile).normalize() == Path.of(other.privateFile).normalize()
    } else {
        canonicalAddress() == other.canonicalAddress() &&
            (kind != "xtream" || username == other.username)
    }

    fun scopeFingerprint(): String {
        val fields = if (kind == "file") {
            val normalized = Path.of(privateFile).normalize()
            // Paths are lowercased on backslash-separated file systems, so "C:\Lists\a.m3u" and
            // "c:\lists\a.m3u" give one fingerprint.
            val filePath = if (normalized.fileSystem.separator == "\\") normalized.toString().lowercase(Locale.ROOT)
            else normalized.toString()
            listOf(kind, filePath)
        } else {
            listOf(kind, canonicalAddress(), if (kind == "xtream") username else "")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // Each field is length-prefixed so adjacent values cannot run together.
        fields.forEach { field ->
            val bytes = field.toByteArray(Charsets.UTF_8)
            try {
                digest.update(ByteBuffer.allocate(4).putInt(bytes.size).array())
                digest.update(bytes)
            } finally {
                // The plain bytes are zeroed once they have been hashed.
                bytes.fill(0)
            }
        }
        val output = digest.digest()
        try {
        // Each byte becomes two hex digits (byte -1 masks to 0xff and gives "ff"), so the SHA-256
        // result is 64 characters.
        return List(output.size) { index -> "%02x".format(Locale.ROOT, output[index].toInt() and 0xff) }.joinToString("")
        } finally {
            output.fill(0)
        }
    }

    private fun canonicalAddress(): String {
        val base = URI(address)
        val scheme = base.scheme.lowercase(Locale.ROOT)
        // Adds brackets to a host that contains colons but lacks them.
        val host = base.host.lowercase(Locale.ROOT).let { if (":" in it && !it.startsWith('[')) "[$it]" else it }
        val port = base.port.takeUnless { (scheme == "http" && it == 80) || (scheme == "https" && it == 443) }
        val userInfo = base.rawUserInfo?.let { "$it@" }.orEmpty()
        val authority = "$userInfo$host${port?.takeIf { it != -1 }?.let { ":$it" }.orEmpty()}"
        val rawPath = base.rawPath.orEmpty()
        val path = if (kind == "xtream") rawPath.trimEnd('/') else rawPath
        val query = base.rawQuery?.let { "?$it" }.orEmpty()
        return URI("$scheme://$authority${path.ifEmpty { "/" }}$query").normalize().toASCIIString()
    }

    companion object {
        fun file(path: Path): SavedCatalogSource = SavedCatalogSource(
            kind = "file",
            privateFile = path.toAbsolutePath().normalize().toString(),
        )

        fun network(source: NetworkSource): SavedCatalogSource = SavedCatalogSource(
            kind = source.kind,
            address = source.address,
            username = source.username,
            password = source.password,
        )
    }
}
