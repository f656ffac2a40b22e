/*
 * Holds one continue-watching entry with optional movie and series rows; toString prints none of
 * its fields.
 */
package dev.valvitix.desktop.client

class VodContinue(
    val row: CatalogRow,
    val movie: MovieContinueRow?,
    val series: SeriesContinueRow?,
    val detail: String,
) {
    override fun toString(): String = "VodContinue([redacted])"
}
