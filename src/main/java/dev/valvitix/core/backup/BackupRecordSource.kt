/*
 * Hands out backup records one at a time through a nullable next.
 */
package dev.valvitix.core.backup

interface BackupRecordSource {
    fun next(): BackupRecord?
}
