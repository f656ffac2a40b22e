package dev.valvitix.desktop.client

/** One catalog entry. */
data class CatalogRow(
    val index: Long,
    val name: String,
    val group: String,
    val kind: String,
    val favorite: Boolean,
    val adult: Boolean,
    val season: Int = 0,
    val episode: Int = 0,
    val icon: String = "",
    val epgId: String = "",
) {
    // Only the kind is shown; the other fields stay out of the string form.
    override fun toString() = "CatalogRow($kind, [redacted])"
}
