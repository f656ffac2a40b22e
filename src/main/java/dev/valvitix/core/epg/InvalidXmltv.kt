/*
 * Signals an unreadable guide as an IOException with a fixed message.
 */
package dev.valvitix.core.epg

import java.io.IOException

class InvalidXmltv : IOException("No se pudo leer la guía.")
