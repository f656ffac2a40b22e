/*
 * Cancellation signalled when the list or its favorites changed, asking for the update to be
 * prepared again.
 */
package dev.valvitix.desktop.client

import java.util.concurrent.CancellationException

internal class CatalogPromotionConflict :
    CancellationException("La lista o sus favoritos cambiaron; prepara de nuevo la actualización.")
