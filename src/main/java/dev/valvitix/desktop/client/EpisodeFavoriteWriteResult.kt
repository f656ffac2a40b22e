package dev.valvitix.desktop.client

/** Result of one episode-favorite write. */
data class EpisodeFavoriteWriteResult(val saved: Boolean, val cleanupWarning: Boolean = false)
