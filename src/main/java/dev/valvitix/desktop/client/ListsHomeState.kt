package dev.valvitix.desktop.client

/**
 * Estado de la sección "Tus listas".
 */
internal data class ListsHomeState(
    val lists: List<SavedListRecord>? = null,
    val selectedId: String? = null,
    val limit: Int? = 2,
    val canAdd: Boolean = false,
    val busy: Boolean = false,
    // La lista que se está abriendo.
    val openingId: String? = null,
    // Si falló la carga de "Tus listas".
    val failed: Boolean = false,
    val notice: String? = null,
)
