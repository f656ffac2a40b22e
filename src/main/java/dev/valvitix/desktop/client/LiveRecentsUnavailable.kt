/*
 * An IOException subtype whose fixed message says recents were inaccessible.
 */
package dev.valvitix.desktop.client

import java.io.IOException

class LiveRecentsUnavailable : IOException("No se pudo acceder a los canales recientes.")
