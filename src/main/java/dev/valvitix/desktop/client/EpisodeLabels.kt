package dev.valvitix.desktop.client

/** Season/episode token such as "T1 · E2"; non-positive parts are omitted. */
fun episodeNumberLabel(season: Int, episode: Int): String = listOfNotNull(
    season.takeIf { it > 0 }?.let { "T$it" },
    episode.takeIf { it > 0 }?.let { "E$it" },
).joinToString(" · ")
