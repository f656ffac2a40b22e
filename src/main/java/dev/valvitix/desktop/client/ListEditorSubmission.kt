/*
 * Bundles the edited id, expected revision, name and source, with toString hiding every field.
 */
package dev.valvitix.desktop.client

class ListEditorSubmission(
    val editingId: String?,
    val expectedRevision: Long,
    val name: String,
    val source: SavedCatalogSource,
) {
    override fun toString(): String = "ListEditorSubmission([redacted])"
}
