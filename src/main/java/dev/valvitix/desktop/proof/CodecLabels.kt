/*
 * Turns a packed four-character codec code into a display label. The Int is unpacked lowest byte
 * first into four printable ASCII characters, trimmed, then looked up case-insensitively in a
 * fixed table.
 */
package dev.valvitix.desktop.proof

internal object CodecLabels {
    private val known = mapOf(
        // Vídeo
        "h264" to "H.264", "avc1" to "H.264",
        "hevc" to "HEVC (H.265)", "hev1" to "HEVC (H.265)", "hvc1" to "HEVC (H.265)",
        "mp4v" to "MPEG-4", "mpgv" to "MPEG-1/2", "mp1v" to "MPEG-1", "mp2v" to "MPEG-2",
        "vp80" to "VP8", "vp90" to "VP9", "av01" to "AV1", "wvc1" to "VC-1", "wmv3" to "WMV",
        // Audio
        "mp4a" to "AAC", "a52" to "AC-3", "eac3" to "E-AC-3",
        "dts" to "DTS", "dtsh" to "DTS-HD",
        "mpga" to "MP3 / MPEG", "mp3" to "MP3",
        "opus" to "Opus", "vorb" to "Vorbis", "flac" to "FLAC",
        "trhd" to "Dolby TrueHD", "mlp" to "MLP", "alac" to "ALAC",
    )

    fun fromFourcc(value: Int): String? {
        if (value == 0) return null
        val bytes = StringBuilder()
        for (i in 0 until 4) {
            // Byte i sits at bit 8*i, so 0x31637661 gives 'a','v','c','1', that is "avc1", which
            // maps to "H.264".
            val c = (value ushr (8 * i)) and 0xFF
            // Sólo se admiten cuatro bytes ASCII visibles; con cualquier otro
            // dato no se devuelve etiqueta.
            if (c !in 0x20..0x7E) return null
            bytes.append(c.toChar())
        }
        val fourcc = bytes.toString().trim()
        if (fourcc.isEmpty()) return null
        // An unknown code is returned as it stands only if every character is a letter, a digit,
        // '.', '-' or '_', so "a b1" gives null.
        return known[fourcc.lowercase()] ?: fourcc.takeIf {
            it.all { ch -> ch.isLetterOrDigit() || ch == '.' || ch == '-' || ch == '_' }
        }
    }
}
