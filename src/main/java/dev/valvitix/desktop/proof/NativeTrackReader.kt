/*
 * Reads the audio and subtitle tracks of a libVLC 3 player through JNA and builds a PlaybackTracks
 * snapshot with labels, language codes, codecs and the current selections. read first gathers
 * per-track languages and codecs from the player's media, then walks the audio and SPU description
 * lists for track ids, labels each id and reads the selected tracks. The authorized callback is
 * rechecked between native calls and inside every loop, so a superseded request stops with
 * TracksSuperseded. Native lists and the media reference are released through owned, which reports
 * release failures via onCleanupFailure.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

internal class NativeTrackReader(private val onCleanupFailure: () -> Unit) {
    fun read(
        library: LibVlc3,
        player: Pointer,
        token: Long,
        revision: Long,
        authorized: () -> Boolean,
    ): PlaybackTracks {
        // Passed down as a function reference so that the native list walks can also stop partway
        // through.
        fun check() {
            if (!authorized()) throw TracksSuperseded()
        }

        check()
        val languageLabels = languages(library, player, ::check)
        check()
        val audioIds = descriptorIds(library, library.libvlc_audio_get_track_description(player), ::check)
        check()
        val subtitleIds = descriptorIds(library, library.libvlc_video_get_spu_description(player), ::check)
        check()

        // Id -1 becomes "Desactivado" with no code and does not advance ordinal, so real tracks
        // are numbered 1, 2, … in list order. For example, ids [-1, 3, 5] with a label L only for
        // key (type, 3) give "Desactivado", "L · 1" and "Audio 2". Type 0 and type 2 match the
        // MediaTrack3 type values used as keys in languages.
        fun options(ids: List<Int>, type: Int, generic: String): List<TrackOption> {
            var ordinal = 0
            return ids.map { id ->
                val label = if (id == -1) {
                    "Desactivado"
                } else {
                    ordinal += 1
                    languageLabels.labels[type to id]?.let { "$it · $ordinal" } ?: "$generic $ordinal"
                }
                TrackOption(id, label, if (id == -1) null else languageLabels.codes[type to id])
            }
        }

        val audio = options(audioIds, 0, "Audio")
        val subtitles = options(subtitleIds, 2, "Subtítulos")
        // A selection that is not among the listed ids becomes null.
        val selectedAudio = library.libvlc_audio_get_track(player).takeIf { it in audioIds }
        val selectedSubtitle = library.libvlc_video_get_spu(player).takeIf { it in subtitleIds }
        // Rechecked so no result is returned if authorization lapsed during the final native
        // calls.
        check()
        return PlaybackTracks(
            playbackToken = token,
            revision = revision,
            audio = audio,
            subtitles = subtitles,
            selectedAudio = selectedAudio,
            selectedSubtitle = selectedSubtitle,
            codecs = languageLabels.codecs,
        )
    }

    /**
     * Follows the next pointers from head. A repeated node address means a cycle and fails with
     * PLAYER, and a struct size other than 24 fails with LOAD. The linked set drops duplicate ids
     * but keeps first-seen order. The list is released however the walk ends.
     */
    private fun descriptorIds(library: LibVlc3, head: Pointer?, check: () -> Unit): List<Int> {
        if (head == null) return emptyList()
        return owned({ library.libvlc_track_description_list_release(head) }) {
            val ids = linkedSetOf<Int>()
            val visited = mutableSetOf<Long>()
            var cursor: Pointer? = head
            while (cursor != null) {
                check()
                if (!visited.add(Pointer.nativeValue(cursor))) throw ProofFailure(ProofError.PLAYER)
                val item = TrackDescription3(cursor)
                if (item.size() != 24) throw ProofFailure(ProofError.LOAD)
                item.read()
                ids += item.id
                cursor = item.next
            }
            ids.toList()
        }
    }

    private fun languages(library: LibVlc3, player: Pointer, check: () -> Unit): TrackLanguages {
        // With no media there are no labels or codes, and codecs default to NONE.
        val media = library.libvlc_media_player_get_media(player) ?: return TrackLanguages(emptyMap(), emptyMap())
        return owned({ library.libvlc_media_release(media) }) {
            check()
            val output = PointerByReference()
            val count = library.libvlc_media_tracks_get(media, output)
            val array = output.value
            // A null array with a zero count is an empty track list, but a null array with a
            // nonzero count is treated as a player error.
            if (array == null) {
                if (count != 0) throw ProofFailure(ProofError.PLAYER)
                return@owned TrackLanguages(emptyMap(), emptyMap())
            }
            owned({ library.libvlc_media_tracks_release(array, count) }) {
                // Checked inside the release scope, so the array is still released when the count
                // is negative.
                if (count < 0) throw ProofFailure(ProofError.PLAYER)
                val result = linkedMapOf<Pair<Int, Int>, String>()
                val codes = linkedMapOf<Pair<Int, Int>, String>()
                val ambiguous = mutableSetOf<Pair<Int, Int>>()
                var videoCodec: String? = null
                val audioCodecs = linkedMapOf<Int, String>()
                val ambiguousAudio = mutableSetOf<Int>()
                for (index in 0 until count) {
                    check()
                    val pointer = array.getPointer(index.toLong() * Native.POINTER_SIZE) ?: continue
                    val item = MediaTrack3(pointer)
                    if (item.size() != 56) throw ProofFailure(ProofError.LOAD)
                    item.read()
                    // The first video codec seen wins. If one audio id reports two different
                    // codecs, for example A and then B, the id is marked ambiguous and removed,
                    // and later entries for it are ignored.
                    CodecLabels.fromFourcc(item.codec)?.let { codec ->
                        if (item.type == 1) {
                            if (videoCodec == null) videoCodec = codec
                        } else if (item.type == 0 && item.id !in ambiguousAudio) {
                            val existing = audioCodecs[item.id]
                            if (existing != null && existing != codec) {
                                ambiguousAudio += item.id
                                audioCodecs.remove(item.id)
                            } else {
                                audioCodecs[item.id] = codec
                            }
                        }
                    }
                    // Languages follow the same ambiguity rule, keyed by (type, id), and they drop
                    // the code together with the label. A label can exist without a code.
                    if (item.type !in setOf(0, 2)) continue
                    val language = TrackLanguageLabels.fromNative(item.language) ?: continue
                    val code = TrackLanguageLabels.codeFromNative(item.language)
                    val key = item.type to item.id
                    if (key in ambiguous) continue
                    val existing = result[key]
                    if (existing != null && existing != language) {
                        ambiguous += key
                        result.remove(key)
                        codes.remove(key)
                    } else {
                        result[key] = language
                        code?.let { codes[key] = it }
                    }
                }
                TrackLanguages(result.toMap(), codes.toMap(), PlaybackCodecs(videoCodec, audioCodecs.toMap()))
            }
        }
    }

    /**
     * Release always runs after read. If release throws, onCleanupFailure is called. When read had
     * already thrown an Exception or LinkageError, a CLEANUP failure is attached to it as
     * suppressed, so the read failure propagates. Otherwise CLEANUP is thrown.
     */
    private fun <T> owned(release: () -> Unit, read: () -> T): T {
        var primary: Throwable? = null
        try {
            return read()
        } catch (failure: Exception) {
            primary = failure
            throw failure
        } catch (failure: LinkageError) {
            primary = failure
            throw failure
        } finally {
            try {
                release()
            } catch (_: Exception) {
                onCleanupFailure()
                primary?.let { it.addSuppressed(ProofFailure(ProofError.CLEANUP)) }
                    ?: throw ProofFailure(ProofError.CLEANUP)
            } catch (_: LinkageError) {
                onCleanupFailure()
                primary?.let { it.addSuppressed(ProofFailure(ProofError.CLEANUP)) }
                    ?: throw ProofFailure(ProofError.CLEANUP)
            }
        }
    }

    /**
     * Maps are keyed by (track type, track id). Codecs default to NONE for the early empty
     * returns.
     */
    private class TrackLanguages(
        val labels: Map<Pair<Int, Int>, String>,
        val codes: Map<Pair<Int, Int>, String>,
        val codecs: PlaybackCodecs = PlaybackCodecs.NONE,
    )
}
