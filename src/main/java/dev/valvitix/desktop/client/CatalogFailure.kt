/*
 * An IOException with a fixed message for failed catalog reads or writes in a session.
 */
package dev.valvitix.desktop.client

import java.io.IOException

class CatalogFailure : IOException("No se pudo leer o guardar el catálogo de esta sesión.")
