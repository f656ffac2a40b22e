package dev.valvitix.core.sources

/**
 * One parsed playlist row: name, its group (category) and stream URL, plus kind (default "live")
 * and an icon URL (empty when absent).
 */
data class PlaylistEntry(
    val name: String,
    val group: String,
    val url: String,
    val kind: String = "live",
    val externalId: String = "",
    val icon: String = "",
    /** Id of the parent entry; empty when there is none. */
    val parent: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val scope: String = "",
    val parentName: String = "",
    val epgId: String = "",
    val catchupDays: Int = 0,
    val catchupTemplate: String = "",
    val adult: Boolean = false,
    val categoryRank: Int? = null,
) {
    /**
     * Only kind is printed, so logging an entry never shows its name, group or URL.
     */
    override fun toString(): String = "PlaylistEntry($kind, [redacted])"

    /**
     * Name, group and icon don't feed the id, so renaming or regrouping keeps it.
     */
    fun identity(): String = SourceIdentity.calculate(scope, kind, externalId, url)
}
