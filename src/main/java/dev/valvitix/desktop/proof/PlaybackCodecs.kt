package dev.valvitix.desktop.proof

/** Codec labels derived from libVLC FourCC values. */
internal data class PlaybackCodecs(
    val video: String? = null,
    val audio: Map<Int, String> = emptyMap(),
) {
    /**
     * Shared empty value, with no video codec and no audio codecs.
     */
    companion object {
        val NONE = PlaybackCodecs()
    }
}
