/*
 * Signals that the runtime configuration could not be read or written.
 */
package dev.valvitix.desktop.client

import java.io.IOException

internal open class RuntimeConfigUnavailable : IOException("No se pudo acceder a la configuración del motor.")
