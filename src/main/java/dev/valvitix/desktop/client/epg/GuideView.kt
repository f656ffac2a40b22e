/*
 * Bundles a revision number, a guide selection and a page of programmes.
 */
package dev.valvitix.desktop.client.epg

internal data class GuideView(
    val revision: Long,
    val selection: GuideSelection,
    val page: GuidePage,
)
