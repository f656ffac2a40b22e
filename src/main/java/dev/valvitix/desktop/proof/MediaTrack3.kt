/*
 * Mirrors one libVLC media track entry. It is built on a pointer from libvlc_media_tracks_get, its
 * fields hold native values only after read() copies them in, and specific, language and
 * description stay raw native pointers.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** libVLC media track layout. */
@Structure.FieldOrder("codec", "originalFourcc", "id", "type", "profile", "level", "specific", "bitrate", "language", "description")
internal class MediaTrack3(pointer: Pointer? = null) : Structure(pointer) {
    @JvmField var codec = 0
    // Código FourCC original del flujo.
    @JvmField var originalFourcc = 0
    @JvmField var id = 0
    @JvmField var type = -1
    @JvmField var profile = 0
    @JvmField var level = 0
    @JvmField var specific: Pointer? = null
    @JvmField var bitrate = 0
    @JvmField var language: Pointer? = null
    @JvmField var description: Pointer? = null
}
