/*
 * Pairs a catalog row with position and update time; isCurrent calls the supplied check; toString
 * hides fields.
 */
package dev.valvitix.desktop.client

class MovieContinueRow internal constructor(
    val catalogRow: CatalogRow,
    val positionMillis: Long,
    val updatedAtMillis: Long,
    internal val identity: String,
    private val current: () -> Boolean,
) {
    fun isCurrent(): Boolean = current()
    override fun toString(): String = "MovieContinueRow([redacted])"
}
