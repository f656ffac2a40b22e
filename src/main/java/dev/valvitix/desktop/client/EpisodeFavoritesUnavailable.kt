package dev.valvitix.desktop.client

import java.io.IOException

/** Generic failure with a fixed user-facing message. */
class EpisodeFavoritesUnavailable : IOException("No se pudo acceder a los favoritos de episodios.")
