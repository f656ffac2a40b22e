/*
 * Groups audio and subtitle track options with nullable selections, a playback token, a revision
 * and codecs defaulting to NONE.
 */
package dev.valvitix.desktop.proof

internal data class PlaybackTracks(
    val playbackToken: Long,
    val revision: Long,
    val audio: List<TrackOption>,
    val subtitles: List<TrackOption>,
    val selectedAudio: Int?,
    val selectedSubtitle: Int?,
    val codecs: PlaybackCodecs = PlaybackCodecs.NONE,
)
