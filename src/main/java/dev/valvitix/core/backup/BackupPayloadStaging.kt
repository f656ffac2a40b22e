/*
 * Declares how decoded payload records and their end summary are staged, with abort to discard
 * them.
 */
package dev.valvitix.core.backup

interface BackupPayloadStaging {
    fun accept(record: BackupPayloadRecord)
    fun validate(end: ParsedBackupPayloadEnd)
    fun parsed(end: ParsedBackupPayloadEnd)
    fun abort()
}
