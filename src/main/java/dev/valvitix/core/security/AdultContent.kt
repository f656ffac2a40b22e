/*
 * Marks playlist entries as adult when flagged, or when the group contains a standalone adult
 * keyword, ignoring case.
 */
package dev.valvitix.core.security

import dev.valvitix.core.sources.PlaylistEntry

object AdultContent {
    /**
     * A keyword must be bounded by text edges or non-alphanumerics, so "adultery" does not match.
     */
    private val categoryPattern = Regex(
        """(^|[^a-z0-9])(adult(?:s|os|o)?|xxx|porn(?:o|ography|ograf[ií]a)?|18\+|\+18)(?=$|[^a-z0-9])""",
        RegexOption.IGNORE_CASE,
    )

    fun isAdultCategory(category: String): Boolean = categoryPattern.containsMatchIn(category)

    fun isAdultEntry(entry: PlaylistEntry): Boolean = entry.adult || isAdultCategory(entry.group)
}
