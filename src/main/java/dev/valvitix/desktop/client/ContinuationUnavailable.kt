/*
 * IOException subtype whose message says Continuar viendo could not be prepared.
 */
package dev.valvitix.desktop.client

import java.io.IOException

internal class ContinuationUnavailable : IOException("No se pudo preparar Continuar viendo.")
