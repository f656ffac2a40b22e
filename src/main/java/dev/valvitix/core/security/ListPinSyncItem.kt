package dev.valvitix.core.security

/** One list entry of a pin-sync report. */
class ListPinSyncItem(
    val listId: String,
    val revision: Long,
    val protected: Boolean,
    val requireOnOpen: Boolean,
    val salt: String?,
    val hash: String?,
) {
    /** Redacted so the PIN salt/hash are never logged. */
    override fun toString(): String = "ListPinSyncItem($listId, revision=$revision, protected=$protected, redacted)"
}
