/*
 * Pairs a record type with its content stream, and toString prints only the type name.
 */
package dev.valvitix.core.backup

import java.io.InputStream

class BackupRecord(val type: BackupRecordType, val content: InputStream) {
    override fun toString(): String = "BackupRecord(${type.name}, [redacted])"
}
