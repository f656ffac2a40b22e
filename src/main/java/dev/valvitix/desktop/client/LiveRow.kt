package dev.valvitix.desktop.client

/**
 * Fila de la lista de LIVE. `row` es el item del catálogo tal cual;
 * `recent` puede quedar null.
 *
 * `toString` siempre redacta el contenido de la fila.
 */
class LiveRow(val row: CatalogRow, val recent: TvRecentRow? = null) {
    /**
     * Fixed text keeps channel and recent data out of anything that prints the row.
     */
    override fun toString(): String = "LiveRow([redacted])"
}
