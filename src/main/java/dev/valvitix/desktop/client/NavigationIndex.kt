package dev.valvitix.desktop.client

import java.nio.file.Path

/**
 * The navigation index kept beside a catalog. No index is written for a catalog today, so
 * deleting one has nothing to remove; it is called before the catalog's files are deleted.
 */
internal object NavigationIndex {
    fun delete(directory: Path) {
    }
}
