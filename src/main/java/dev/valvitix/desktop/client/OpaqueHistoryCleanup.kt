/*
 * Empties an entries directory of bucket folders holding record files, in two passes. The first
 * pass only validates every bucket and record path. The second re-validates each one just before
 * deleting records, then their bucket, and finally requires entries to be empty. Any exception
 * becomes a failed result carrying the count removed and whether deletion began.
 */
package dev.valvitix.desktop.client

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

internal object OpaqueHistoryCleanup {
    fun clear(
        entries: Path,
        bucketName: Regex,
        authorized: () -> Boolean,
        onMutation: () -> Unit,
    ): HistoryClearResult {
        var removed = 0L
        var started = false
        // Runs only before the first delete: it re-checks authorized and calls onMutation, so a
        // failure earlier reports started as false.
        fun beginMutation() {
            if (started) return
            check(authorized())
            onMutation()
            started = true
        }
        fun directory(path: Path) {
            // Rejects relative, non-normalized or outside paths; the real-path match below rejects
            // paths reached through a link.
            check(path.isAbsolute && path.normalize() == path &&
                path.startsWith(entries))
            check(path.isDirectory(LinkOption.NOFOLLOW_LINKS) &&
                path.toRealPath() == path)
        }
        fun record(path: Path, bucket: Path) {
            check(path.parent == bucket && path.startsWith(entries))
            check(path.fileName.toString().matches(
                Regex("[0-9a-f]{64}\\.dpapi")
            ))
            check(path.isRegularFile(LinkOption.NOFOLLOW_LINKS) &&
                path.toRealPath() == path)
        }
        fun buckets(action: (Path) -> Unit) =
            Files.newDirectoryStream(entries).use { parents ->
                for (bucket in parents) {
                    // Any child of entries that is not a matching bucket aborts the whole clear.
                    check(bucket.parent == entries &&
                        bucketName.matches(bucket.fileName.toString()))
                    directory(bucket)
                    action(bucket)
                }
            }
        return try {
            check(authorized())
            directory(entries)
            buckets { bucket ->
                Files.newDirectoryStream(bucket).use { records ->
                    records.forEach { item -> record(item, bucket) }
                }
            }
            check(authorized())
            buckets { bucket ->
                Files.newDirectoryStream(bucket).use { records ->
                    for (item in records) {
                        // Re-checking right before each delete catches a path that changed after
                        // the first pass.
                        directory(bucket)
                        record(item, bucket)
                        beginMutation()
                        Files.delete(item)
                        removed = Math.addExact(removed, 1L)
                    }
                }
                directory(bucket)
                beginMutation()
                Files.delete(bucket)
            }
            directory(entries)
            Files.newDirectoryStream(entries).use { remaining ->
                val iterator = remaining.iterator()
                // A leftover entry makes the run fail, though removed still counts what was
                // deleted.
                check(!iterator.hasNext())
            }
            HistoryClearResult(true, removed)
        } catch (e: Exception) {
            HistoryClearResult(false, removed, started)
        }
    }
}
