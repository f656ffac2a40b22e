package dev.valvitix.desktop.client

/**
 * Una categoría del catálogo en vivo: su nombre y si está marcada como adulta.
 */
internal data class LiveCategory(
    val name: String,
    val adult: Boolean,
) {
    // toString no incluye el nombre de la categoría.
    override fun toString(): String  = "LiveCategory([redacted])"
}
