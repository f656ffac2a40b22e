package dev.valvitix.desktop.client.epg

import dev.valvitix.core.epg.Programme

// A programme paired with its ordinal.
internal data class Indexed(val item: Programme, val ordinal: Long)
