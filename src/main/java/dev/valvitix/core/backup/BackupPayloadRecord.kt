/*
 * Models each record kind a backup payload can carry as a subclass of one sealed base, with each
 * subclass passing its own numeric type code, from 1 to 9, to the base constructor. Consumers can
 * switch exhaustively over the subclasses, and the shared toString keeps field values such as
 * passwords and raw bytes out of any printed form.
 */
package dev.valvitix.core.backup

sealed class BackupPayloadRecord(val type: Int) {
    /**
     * Marked final so no subclass can replace it, so string templates or logs of any record print
     * only the type code.
     */
    final override fun toString(): String = "BackupPayloadRecord(type=$type, [redacted])"

    class Source(
        val ref: Long,
        val kind: String,
        val address: String,
        val username: String,
        val password: String,
        val originalNamespace: String,
        val displayName: String = "",
    ) : BackupPayloadRecord(1)

    class Channel(
        val source: Long,
        val ref: Long,
        val name: String,
        val group: String,
        val kind: String,
        val url: String,
        val externalId: String,
        val icon: String,
        val parent: String,
        val season: Int,
        val episode: Int,
        val epgId: String,
        val catchupDays: Int,
        val catchupTemplate: String,
        val adult: Boolean,
        val originalNamespace: String = "",
        val parentName: String = "",
    ) : BackupPayloadRecord(2)

    class Favorite(val source: Long, val channel: Long) : BackupPayloadRecord(3)

    class Progress(
        val source: Long,
        val channel: Long,
        val position: Long,
        val duration: Long,
        val completed: Boolean,
        val updated: Long,
    ) : BackupPayloadRecord(4)

    class Guide(val source: Long, val url: String) : BackupPayloadRecord(5)

    /**
     * This is an ordinary class, not a data class, so two chunks are equal only if they are the
     * same object, never because their bytes match.
     */
    class LocalFileChunk(val source: Long, val index: Long, val bytes: ByteArray) :
        BackupPayloadRecord(6)

    class LocalFileEnd(val source: Long, val chunks: Long, val bytes: Long) : BackupPayloadRecord(7)

    class OpaqueLibrary(
        val source: Long,
        val originalNamespace: String,
        val originalIdentity: String,
        val favorite: Boolean,
        val progress: OpaqueProgress?,
    ) : BackupPayloadRecord(8)

    class Repair(
        val source: Long,
        val originalNamespace: String,
        val match: String,
        val domainPayload: String,
    ) : BackupPayloadRecord(9)
}
