/*
 * Copies the per-type counts on construction and reads them by type code minus one, so type 1
 * reads index 0.
 */
package dev.valvitix.core.backup

class ParsedBackupPayloadEnd(counts: LongArray) {
    /**
     * Because this is a copy, later writes to the caller's array leave these counts unchanged.
     */
    private val recordCounts = counts.copyOf()

    fun count(type: Int): Long = recordCounts[type - 1]
}
