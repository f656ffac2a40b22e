/*
 * Holds one page of programmes and an optional cursor for the following page.
 */
package dev.valvitix.desktop.client.epg

import dev.valvitix.core.epg.Programme

internal data class GuidePage(val programmes: List<Programme>, val next: GuideCursor?)
