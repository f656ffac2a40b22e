/*
 * Lists the player_api.php calls: wireAction supplies the action value, and numericIdParameter,
 * when set, names the query parameter that carries a numeric id.
 */
package dev.valvitix.core.sources

/** The player_api.php operations the client makes. */
enum class XtreamAction(val wireAction: String?, val numericIdParameter: String? = null) {
    /**
     * A null action sends only the credentials.
     */
    AUTHENTICATE(null),
    LIVE_CATEGORIES("get_live_categories"),
    LIVE_STREAMS("get_live_streams"),
    MOVIE_CATEGORIES("get_vod_categories"),
    MOVIE_STREAMS("get_vod_streams"),
    MOVIE_INFO("get_vod_info", "vod_id"),
    SERIES_CATEGORIES("get_series_categories"),
    SERIES("get_series"),
    SERIES_INFO("get_series_info", "series_id"),
}
