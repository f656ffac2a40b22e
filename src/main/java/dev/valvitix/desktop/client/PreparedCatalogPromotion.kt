/*
 * Opaque token that holds a reference to its owner; toString hides that reference.
 */
package dev.valvitix.desktop.client

class PreparedCatalogPromotion(internal val owner: Any) {
    override fun toString(): String = "PreparedCatalogPromotion([redacted])"
}
