/*
 * Carries a status message with busy and optional configured flags, tagged by revision.
 */
package dev.valvitix.desktop.client.epg

data class GuideNotice(
    val revision: Long,
    val message: String,
    val busy: Boolean,
    val configured: Boolean? = null
)
