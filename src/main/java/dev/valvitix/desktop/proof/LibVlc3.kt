/*
 * Maps the libVLC 3 C functions this package calls through JNA. Each Pointer is an opaque native
 * handle, and Int results follow libVLC's C return conventions. Handles from libvlc_new, the media
 * constructors and libvlc_media_player_new each have a matching release call here, which must run
 * once the handle is no longer used.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

@Suppress("FunctionName") internal interface LibVlc3 : Library {
    fun libvlc_get_version(): Pointer?
    fun libvlc_new(argc: Int, argv: Pointer?): Pointer?
    fun libvlc_release(instance: Pointer)
    /**
     * The path variant takes a local file path, and the location variant takes a URI-style media
     * location.
     */
    fun libvlc_media_new_path(instance: Pointer, path: String): Pointer?
    fun libvlc_media_new_location(instance: Pointer, location: String): Pointer?
    fun libvlc_media_release(media: Pointer)
    fun libvlc_media_get_stats(media: Pointer, stats: MediaStats3): Int
    fun libvlc_media_player_get_media(player: Pointer): Pointer?
    fun libvlc_media_player_new(instance: Pointer): Pointer?
    fun libvlc_media_player_set_media(player: Pointer, media: Pointer)
    fun libvlc_media_player_set_hwnd(player: Pointer, window: Pointer)
    fun libvlc_video_set_key_input(player: Pointer, enabled: Int)
    fun libvlc_video_set_mouse_input(player: Pointer, enabled: Int)
    fun libvlc_media_player_play(player: Pointer): Int
    fun libvlc_media_player_set_pause(player: Pointer, pause: Int)
    fun libvlc_media_player_stop(player: Pointer)
    fun libvlc_media_player_get_time(player: Pointer): Long
    fun libvlc_media_player_get_length(player: Pointer): Long
    fun libvlc_media_player_is_seekable(player: Pointer): Int
    fun libvlc_media_player_set_time(player: Pointer, timeMillis: Long)
    fun libvlc_audio_get_volume(player: Pointer): Int
    fun libvlc_audio_set_volume(player: Pointer, percent: Int): Int
    fun libvlc_audio_get_mute(player: Pointer): Int
    fun libvlc_audio_set_mute(player: Pointer, muted: Int)
    /**
     * This and libvlc_video_get_spu_description return linked native lists owned by the caller,
     * which are freed with libvlc_track_description_list_release.
     */
    fun libvlc_audio_get_track_description(player: Pointer): Pointer?
    fun libvlc_audio_get_track(player: Pointer): Int
    fun libvlc_audio_set_track(player: Pointer, id: Int): Int
    fun libvlc_video_get_spu_description(player: Pointer): Pointer?
    fun libvlc_video_get_spu(player: Pointer): Int
    fun libvlc_video_set_spu(player: Pointer, id: Int): Int
    fun libvlc_track_description_list_release(head: Pointer)
    /**
     * Fills tracks with an array of track pointers and returns its count, which must be passed
     * back to libvlc_media_tracks_release.
     */
    fun libvlc_media_tracks_get(media: Pointer, tracks: PointerByReference): Int
    fun libvlc_media_tracks_release(tracks: Pointer, count: Int)
    fun libvlc_media_player_get_state(player: Pointer): Int
    fun libvlc_media_player_release(player: Pointer)
    /**
     * JNA holds callbacks passed to native code only weakly, so the DiscardLog instance must stay
     * referenced for as long as it is registered.
     */
    fun libvlc_log_set(instance: Pointer, callback: DiscardLog, data: Pointer?)
    fun interface DiscardLog : Callback {
        fun invoke(data: Pointer?, level: Int, context: Pointer?, format: Pointer?, arguments: Pointer?)
    }
}
