package dev.valvitix.desktop.client

/**
 * Filtros rápidos de LIVE, cada uno con su etiqueta y su glyph.
 */
enum class LiveFilter(val label: String, val glyph: GrnGlyph) {
    /**
     * Declaration order is the order that entries and values() return.
     */
    ALL("Todos", GrnGlyph.TV),
    FAVORITES("Favoritos", GrnGlyph.STAR),
    RECENT("Recientes", GrnGlyph.HISTORY),
}
