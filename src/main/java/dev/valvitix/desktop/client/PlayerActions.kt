/*
 * Actions a player control surface calls for each user command; audio, subtitles and options
 * receive the component that triggered them, and options does nothing by default.
 */
package dev.valvitix.desktop.client

import javax.swing.JComponent

interface PlayerActions {
    fun back()
    fun togglePause()
    fun previousChannel()
    fun nextChannel()
    fun audio(anchor: JComponent)
    fun subtitles(anchor: JComponent)
    fun favorite()
    fun minimize()
    fun fullscreen()
    fun seek(fraction: Double)
    fun volume(percent: Int)
    fun mute(muted: Boolean)
    fun nextEpisode()
    fun retry()
    fun options(anchor: JComponent) = Unit
}
