/*
 * An IOException whose fixed Spanish message reports the guide as inaccessible.
 */
package dev.valvitix.desktop.client.epg

import java.io.IOException

class GuideUnavailable : IOException("No se pudo acceder a la guía.")
