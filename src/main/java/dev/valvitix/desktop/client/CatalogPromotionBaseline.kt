/*
 * Captures an owner plus a nullable pointer hash, snapshot, source and favorite token; toString
 * hides all of them.
 */
package dev.valvitix.desktop.client

class CatalogPromotionBaseline(
    internal val owner: Any,
    internal val pointerHash: String?,
    internal val snapshot: CatalogSnapshot?,
    internal val source: SavedCatalogSource?,
    internal val favoriteToken: String?,
) {
    override fun toString(): String = "CatalogPromotionBaseline([redacted])"
}
