/*
 * IOException subclass whose fixed Spanish message says the lists could not be accessed.
 */
package dev.valvitix.desktop.client

import java.io.IOException

class SavedListRegistryFailure : IOException("No se pudo acceder a tus listas.")
