/*
 * Holds two read-only totals: a chunk count and a byte count.
 */
package dev.valvitix.core.backup

class AuthenticatedBackupEnd(val chunks: Long, val bytes: Long)
