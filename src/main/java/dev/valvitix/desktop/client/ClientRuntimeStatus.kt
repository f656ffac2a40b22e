/*
 * Status text for the UI and whether choosing a runtime folder is permitted.
 */
package dev.valvitix.desktop.client

internal data class ClientRuntimeStatus(
    val message: String,
    val selectionAllowed: Boolean = true,
)
