/*
 * Mirrors libVLC's media statistics struct so libvlc_media_get_stats can fill it in place. JNA
 * lays the fields out in FieldOrder sequence, with each Int and each Float taking four bytes.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Structure

/** libVLC media statistics layout. */
@Structure.FieldOrder(
    "readBytes",
    "inputBitrate",
    "demuxReadBytes",
    "demuxBitrate",
    "demuxCorrupted",
    "demuxDiscontinuity",
    "decodedVideo",
    "decodedAudio",
    "displayedPictures",
    "lostPictures",
    "playedAudioBuffers",
    "lostAudioBuffers",
    "sentPackets",
    "sentBytes",
    "sendBitrate",
)
internal class MediaStats3 : Structure() {
    // Every field is kept so the layout matches the native struct.
    @JvmField var readBytes = 0
    /**
     * The bitrate fields are Float because of the 0f initializer, and changing any field's type or
     * position would shift every later offset.
     */
    @JvmField var inputBitrate = 0f
    @JvmField var demuxReadBytes = 0
    @JvmField var demuxBitrate = 0f
    @JvmField var demuxCorrupted = 0
    @JvmField var demuxDiscontinuity = 0
    @JvmField var decodedVideo = 0
    @JvmField var decodedAudio = 0
    @JvmField var displayedPictures = 0
    @JvmField var lostPictures = 0
    @JvmField var playedAudioBuffers = 0
    @JvmField var lostAudioBuffers = 0
    @JvmField var sentPackets = 0
    @JvmField var sentBytes = 0
    @JvmField var sendBitrate = 0f
}
