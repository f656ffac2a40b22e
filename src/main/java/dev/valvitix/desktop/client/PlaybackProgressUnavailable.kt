/*
 * I/O failure used when saved playback progress cannot be accessed.
 */
package dev.valvitix.desktop.client

import java.io.IOException

internal class PlaybackProgressUnavailable : IOException("No se pudo acceder al progreso guardado.")
