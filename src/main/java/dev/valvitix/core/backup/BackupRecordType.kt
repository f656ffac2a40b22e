/*
 * Maps each backup record kind to its wire id, 1 through 6, the same numbers as the first six
 * payload record type codes.
 */
package dev.valvitix.core.backup

enum class BackupRecordType(val wireId: Int) {
    SOURCE(1),
    CHANNEL(2),
    FAVORITE(3),
    PROGRESS(4),
    GUIDE_CONFIGURATION(5),
    LOCAL_PLAYLIST_BYTES(6),
}
