package dev.valvitix.desktop.proof

/** Native playback evidence counters. */
internal data class PlaybackEvidence(
    val decodedVideo: Int,
    val displayedPictures: Int,
    val decodedAudio: Int,
    val playedAudioBuffers: Int,
)
