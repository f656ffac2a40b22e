package dev.valvitix.core.sources

import java.io.IOException

/** An HLS manifest arrived where a channel playlist was expected. */
class HlsManifestRejected : IOException("Expected a channel playlist, received an HLS manifest")
