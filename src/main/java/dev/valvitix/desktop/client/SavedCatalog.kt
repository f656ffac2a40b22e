/*
 * Wraps a SessionCatalog with its source and optional prior snapshot; closing it closes the
 * catalog.
 */
package dev.valvitix.desktop.client

class SavedCatalog(
    val catalog: SessionCatalog,
    val source: SavedCatalogSource,
    val previous: CatalogSnapshot? = null,
) : AutoCloseable {
    var cleanupWarning = false
        internal set
    override fun close() = catalog.close()
    override fun toString() = "SavedCatalog([redacted])"
}
