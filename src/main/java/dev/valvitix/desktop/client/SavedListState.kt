/*
 * Snapshot of the saved lists, the selected id, a revision and an optional limit.
 */
package dev.valvitix.desktop.client

data class SavedListState(
    val lists: List<SavedListRecord>,
    val selectedId: String?,
    val revision: Long,
    val limit: Int?,
) {
    /**
     * Null when selectedId is null or matches no list.
     */
    val selected: SavedListRecord? get() = lists.firstOrNull { it.id == selectedId }
    /**
     * A null limit means no limit; with a limit of 3 and three lists, canAdd is false.
     */
    val canAdd: Boolean get() = limit == null || lists.size < limit
    override fun toString(): String = "SavedListState(${lists.size}, [redacted])"
}
