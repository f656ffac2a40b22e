package dev.valvitix.desktop.client

/** Periods that the TV profile counts in. */
object TvProfileDraft {
    /** One day: TV recents are kept in whole days, not as a raw time. */
    const val RECENT_DAY_SECONDS = 86_400L
}
