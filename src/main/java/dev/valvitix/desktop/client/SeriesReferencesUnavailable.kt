package dev.valvitix.desktop.client

import java.io.IOException

/**
 * Raised when the Continuar Series references cannot be accessed.
 */
class SeriesReferencesUnavailable :
    IOException("No se pudo acceder a las referencias de Continuar Series.")
