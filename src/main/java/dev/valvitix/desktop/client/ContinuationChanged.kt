/*
 * CancellationException subtype whose message states that Continuar viendo changed.
 */
package dev.valvitix.desktop.client

import java.util.concurrent.CancellationException

internal class ContinuationChanged : CancellationException("Continuar viendo cambió.")
