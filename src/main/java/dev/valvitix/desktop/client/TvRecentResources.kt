package dev.valvitix.desktop.client

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID

/** Private disk-backed resources retained by one TV Recents index. */
class TvRecentResources private constructor(
    private val directory: Path,
) : AutoCloseable {
    lateinit var runs: ContinuationRuns
        private set

    /**
     * Runs are closed before the directory is removed, because deleteIfExists fails on a non-empty
     * directory. Any failure there surfaces as LiveRecentsUnavailable.
     */
    override fun close() {
        runs.close()
        try {
            Files.deleteIfExists(directory)
        } catch (_: Exception) {
            throw LiveRecentsUnavailable()
        }
    }

    companion object {
        /**
         * Create one private, unlinked resource namespace.
         *
         * Every existing ancestor of [parent] must be a real directory and no
         * ancestor may be a symbolic link.
         */
        fun create(parent: Path, checkCurrent: () -> Unit): TvRecentResources {
            val normalized = parent.toAbsolutePath().normalize()
            var current: Path? = normalized
            while (current != null) {
                if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                    // An existing ancestor must be a directory whose real path equals itself, so
                    // no link along the path redirects it.
                    check(Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS) &&
                        current.toRealPath() == current)
                }
                check(!Files.isSymbolicLink(current))
                current = current.parent
            }
            Files.createDirectories(normalized)

            // Checked before the per-index directory exists, so a stale or cancelled request
            // creates nothing inside parent.
            checkCurrent()
            // A random name gives each index its own directory, and createDirectory fails rather
            // than reuse an existing one.
            val directory = normalized.resolve(UUID.randomUUID().toString())
            Files.createDirectory(directory)
            return TvRecentResources(directory).also {
                it.runs = ContinuationRuns(directory, checkCurrent)
            }
        }
    }
}
