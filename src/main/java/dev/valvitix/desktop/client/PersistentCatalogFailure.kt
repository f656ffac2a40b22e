/*
 * I/O failure for the saved list that also records whether publication was already committed.
 */
package dev.valvitix.desktop.client

import java.io.IOException

internal class PersistentCatalogFailure(
    val publicationCommitted: Boolean = false,
) : IOException("No se pudo acceder a la lista guardada.")
