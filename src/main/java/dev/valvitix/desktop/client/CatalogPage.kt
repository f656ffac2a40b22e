/*
 * Holds one page of rows with its starting cursor and a nullable next cursor.
 */
package dev.valvitix.desktop.client

internal data class CatalogPage(
    val rows: List<CatalogRow>,
    val nextCursor: Long?,
    val startCursor: Long,
)
