/*
 * Adapts M3uParser to StreamingPlaylistParser with a fresh parser per call, mapping its HLS and
 * HTML exceptions to the rejection types.
 */
package dev.valvitix.core.sources

import java.io.BufferedReader

class M3uSourceParser : StreamingPlaylistParser {
    override fun parse(
        reader: BufferedReader,
        baseUrl: String?,
        checkCancelled: () -> Unit,
        emit: (PlaylistEntry) -> Unit,
    ): PlaylistParseResult {
        // MixedManifest is not caught here and propagates unchanged.
        val parsed = try {
            M3uParser().parse(reader, baseUrl, checkCancelled, emit)
        } catch (_: M3uParser.HlsManifest) {
            throw HlsManifestRejected()
        } catch (error: M3uParser.HtmlResponse) {
            throw HtmlPlaylistRejected(error.blocked)
        }
        return PlaylistParseResult(parsed.valid, parsed.invalid)
    }
}
