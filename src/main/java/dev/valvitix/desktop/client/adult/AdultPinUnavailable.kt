/*
 * Checked IOException that AdultPinStorage raises in place of underlying failures.
 */
package dev.valvitix.desktop.client.adult

import java.io.IOException

class AdultPinUnavailable : IOException("No se pudo acceder a la protección adulta.")
