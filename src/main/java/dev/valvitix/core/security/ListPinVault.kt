package dev.valvitix.core.security

import dev.valvitix.core.util.Hex

/**
 * The list PINs of this computer over a [Storage]: one encoded [ListPinRecord] per list id, and a
 * revision per list under a key outside the list-id alphabet, raised on every local change and
 * taken from the server on a remote one. A record that cannot be read counts as protected and
 * unavailable.
 */
class ListPinVault(
    private val storage: Storage,
    private val now: () -> Long = System::currentTimeMillis,
) {
    interface Storage {
        fun keys(): Set<String>
        /** The literal "unreadable" when the store cannot be read. */
        fun get(key: String): String?
        fun put(key: String, value: String): Boolean
        fun remove(key: String): Boolean
    }

    sealed class Verdict {
        object Granted : Verdict()
        class Wrong(val attemptsLeft: Int) : Verdict()
        object Locked : Verdict()
        object Unavailable : Verdict()
    }

    /** A stored value: absent, present, or present and unreadable. */
    private class Stored(val record: ListPinRecord?, val unreadable: Boolean)

    private fun read(listId: String): Stored {
        val text = storage.get(listId) ?: return Stored(null, false)
        val record = ListPinRecordCodec.decode(text)
        return Stored(record, record == null)
    }

    private fun revisionKey(listId: String) = "$listId#rev"

    @Synchronized
    fun revision(listId: String): Long? = storage.get(revisionKey(listId))?.toLongOrNull()

    private fun bump(listId: String): Boolean =
        storage.put(revisionKey(listId), ((revision(listId) ?: 0L) + 1).toString())

    @Synchronized
    fun isProtected(listId: String): Boolean = read(listId).let { it.record != null || it.unreadable }

    @Synchronized
    fun requiresPinOnOpen(listId: String): Boolean = read(listId).let { it.unreadable || it.record?.requireOnOpen == true }

    /** Opening asks only when the list says so; viewing the connection or the PIN always asks. */
    @Synchronized
    fun needsPin(listId: String, forOpen: Boolean): Boolean {
        val stored = read(listId)
        if (stored.unreadable) return true
        val record = stored.record ?: return false
        return !forOpen || record.requireOnOpen
    }

    @Synchronized
    fun verify(listId: String, pin: String): Verdict {
        val record = read(listId).record ?: return Verdict.Unavailable
        return when (val outcome = ListPin.verify(record, pin, now())) {
            is ListPin.Outcome.Accepted ->
                if (storage.put(listId, ListPinRecordCodec.encode(outcome.record))) Verdict.Granted else Verdict.Unavailable
            is ListPin.Outcome.Rejected ->
                if (storage.put(listId, ListPinRecordCodec.encode(outcome.record))) Verdict.Wrong(outcome.attemptsLeft)
                else Verdict.Unavailable
            is ListPin.Outcome.Locked -> {
                val record = outcome.record
                if (record == null || storage.put(listId, ListPinRecordCodec.encode(record))) Verdict.Locked else Verdict.Unavailable
            }
        }
    }

    @Synchronized
    fun set(listId: String, pin: String, requireOnOpen: Boolean): Boolean {
        if (read(listId).unreadable) return false
        return storage.put(listId, ListPinRecordCodec.encode(ListPin.create(pin, requireOnOpen))) && bump(listId)
    }

    @Synchronized
    fun setRequireOnOpen(listId: String, requireOnOpen: Boolean): Boolean {
        val record = read(listId).record ?: return false
        return storage.put(listId, ListPinRecordCodec.encode(record.withRequireOnOpen(requireOnOpen))) && bump(listId)
    }

    @Synchronized
    fun remove(listId: String): Boolean {
        if (read(listId).unreadable) return false
        return storage.remove(listId) && bump(listId)
    }

    /** Applies a server command and returns its ListPinSync code. */
    @Synchronized
    fun applyRemote(command: ListPinCommand, known: Boolean): String {
        if (!known) return ListPinSync.UNKNOWN_LIST
        val stored = read(command.listId)
        if (stored.unreadable) return ListPinSync.STORAGE
        if (command.revision <= (revision(command.listId) ?: 0L)) return ListPinSync.STALE
        val written = when (command.op) {
            ListPinCommand.Op.SET -> {
                val record = runCatching {
                    ListPinRecord(command.salt!!, command.hash!!, requireOnOpen = command.requireOnOpen!!)
                }.getOrNull() ?: return ListPinSync.INVALID
                storage.put(command.listId, ListPinRecordCodec.encode(record))
            }
            ListPinCommand.Op.REMOVE -> {
                if (stored.record == null) return ListPinSync.NO_PIN
                storage.remove(command.listId)
            }
            ListPinCommand.Op.OPTION -> {
                val record = stored.record ?: return ListPinSync.NO_PIN
                storage.put(command.listId, ListPinRecordCodec.encode(record.withRequireOnOpen(command.requireOnOpen!!)))
            }
        }
        if (!written || !storage.put(revisionKey(command.listId), command.revision.toString())) return ListPinSync.STORAGE
        return ListPinSync.APPLIED
    }

    /** The state of each list for the server; incomplete when a record could not be read. */
    @Synchronized
    fun syncReport(listIds: List<String>): ListPinSyncReport {
        var complete = true
        val items = listIds.mapNotNull { listId ->
            val stored = read(listId)
            if (stored.unreadable) {
                complete = false
                return@mapNotNull null
            }
            val record = stored.record
            ListPinSyncItem(
                listId,
                revision(listId) ?: 0L,
                record != null,
                record?.requireOnOpen == true,
                record?.let { Hex.encode(it.salt) },
                record?.let { Hex.encode(it.hash) },
            )
        }
        return ListPinSyncReport(items, complete)
    }
}
