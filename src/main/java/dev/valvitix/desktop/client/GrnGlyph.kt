/*
 * Names each drawable glyph and stores a viewport value for it: 128 for BRAND, 32 for TV, MOVIES
 * and SERIES, and 24 for every other entry. The enum only holds these values; GrnGlyphs does the
 * drawing.
 */
package dev.valvitix.desktop.client

enum class GrnGlyph(
    val viewport: Float,
) {
    BRAND(128f),
    TV(32f),
    MOVIES(32f),
    SERIES(32f),
    GEAR(24f),
    LISTS(24f),
    INFO(24f),
    STAR(24f),
    HISTORY(24f),
    SEARCH(24f),
    LOCK(24f),
    BACK(24f),
    PLAY(24f),
    PAUSE(24f),
    PREVIOUS(24f),
    NEXT(24f),
    AUDIO(24f),
    SUBTITLES(24f),
    EXPAND(24f),
    SHRINK(24f),
    STOP(24f),
    VOLUME(24f),
    MUTED(24f),
    HEART(24f),
    MUSIC(24f),
    HOME(24f),
    PALETTE(24f),
    DEVICE(24f),
    GLOBE(24f),
    CONTRAST(24f),
    REFRESH(24f),
    HELP(24f),
    DOCUMENT(24f),
    SIGNAL(24f),
    SHIELD(24f),
}
