/*
 * A CancellationException subtype with a fixed message: recent channels changed.
 */
package dev.valvitix.desktop.client

import java.util.concurrent.CancellationException

class LiveRecentsChanged : CancellationException("Los canales recientes cambiaron.")
