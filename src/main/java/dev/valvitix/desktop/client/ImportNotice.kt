/*
 * Carries a busy flag and a message for one catalog operation, which defaults to IMPORT.
 */
package dev.valvitix.desktop.client

data class ImportNotice(
    val busy: Boolean,
    val message: String,
    val operation: CatalogOperation = CatalogOperation.IMPORT,
)
