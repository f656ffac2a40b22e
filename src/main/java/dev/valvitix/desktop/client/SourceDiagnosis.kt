package dev.valvitix.desktop.client

/** Outcome of a source reachability and compatibility check. */
enum class SourceDiagnosis {
    PLAYLIST_HEADER,
    XTREAM_ACCEPTED,
    ACCESS_REJECTED,
    ACCOUNT_INACTIVE,
    INVALID_SOURCE,
    INVALID_RESPONSE,
    VIDEO_MANIFEST,
    REDIRECT,
    HTTP_ERROR,
    DNS,
    TLS,
    TIMEOUT,
    CONNECTION,
    /**
     * Values prefixed LOCAL_ are produced only by file checks.
     */
    LOCAL_HEADER,
    LOCAL_MISSING,
    LOCAL_UNREADABLE,
    LOCAL_INVALID,
}
