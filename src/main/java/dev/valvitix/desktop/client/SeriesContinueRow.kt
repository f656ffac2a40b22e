/*
 * Describes one episode to resume, with its playback position and update time in milliseconds.
 */
package dev.valvitix.desktop.client

class SeriesContinueRow(
    val catalogRow: CatalogRow,
    val episodeName: String,
    val season: Int,
    val episode: Int,
    val positionMillis: Long,
    val updatedAtMillis: Long,
    internal val parentIdentity: String,
    internal val episodeIdentity: String,
    private val current: () -> Boolean,
) {
    /**
     * Calls the supplied check on every read, so the answer can change after the row is built.
     */
    val isCurrent: Boolean get() = current()

    override fun toString(): String = "SeriesContinueRow([redacted])"
}
