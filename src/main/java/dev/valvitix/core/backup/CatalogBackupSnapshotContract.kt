/*
 * Produces a snapshot by passing payload records to emit, with a cancellation-check callback.
 */
package dev.valvitix.core.backup

interface CatalogBackupSnapshotContract {
    fun writeSnapshot(emit: (BackupPayloadRecord) -> Unit, checkCancelled: () -> Unit)
}
