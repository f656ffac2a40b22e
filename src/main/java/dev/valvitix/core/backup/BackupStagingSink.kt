/*
 * Takes raw bytes as array slices given by offset and length, then either a completion carrying an
 * authenticated end or an abort.
 */
package dev.valvitix.core.backup

interface BackupStagingSink {
    fun accept(fragment: ByteArray, offset: Int, length: Int)
    fun complete(end: AuthenticatedBackupEnd)
    fun abort()
}
