/*
 * Owns one freshly created, randomly named storage directory and the ContinuationRuns that works
 * in it. Closing the object releases both.
 */
package dev.valvitix.desktop.client

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID

internal class SeriesContinuationResources private constructor(
    private val directory: Path,
    val runs: ContinuationRuns,
) : AutoCloseable {
    /**
     * The runs are closed before the directory is deleted. deleteIfExists removes only an empty
     * directory, and any failure here is rethrown as ContinuationUnavailable.
     */
    override fun close() {
        runs.close()
        try {
            Files.deleteIfExists(directory)
        } catch (_: Exception) {
            throw ContinuationUnavailable()
        }
    }

    override fun toString(): String = "SeriesContinuationResources([redacted])"

    companion object {
        fun create(parent: Path, checkCurrent: () -> Unit): SeriesContinuationResources {
            val base = parent.toAbsolutePath().normalize()
            // Refuse any storage path that is reached through a symbolic link.
            var ancestor: Path? = base
            while (ancestor != null) {
                check(!Files.isSymbolicLink(ancestor))
                // An existing path must already equal its real path, so no ancestor at any level
                // resolves somewhere else. check throws IllegalStateException otherwise.
                check(!Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS) || ancestor.toRealPath() == ancestor)
                ancestor = ancestor.parent
            }
            Files.createDirectories(base)
            val directory = base.resolve(UUID.randomUUID().toString())
            Files.createDirectory(directory)
            return SeriesContinuationResources(directory, ContinuationRuns(directory, checkCurrent))
        }
    }
}
