package dev.valvitix.core.sources

import java.io.IOException

/** A provider returned a web document instead of a channel playlist. */
class HtmlPlaylistRejected(val blocked: Boolean) :
    IOException("Expected a channel playlist, received HTML")
