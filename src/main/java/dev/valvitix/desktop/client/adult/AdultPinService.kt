/*
 * Guards adult content behind a numeric PIN whose salted hash lives in a record kept by
 * AdultPinStorage. Every public call runs inside withState, which opens a storage transaction and
 * revokes any unlock if the stored revision changed, storage had failed, or a cooldown is active.
 * It then hands the record to the operation. An unlock is a grant tied to both the record revision
 * and the current epoch, so bumping the epoch ends it. Writes re-check the epoch and the caller's
 * callback under commitLock before committing.
 */
package dev.valvitix.desktop.client.adult

import dev.valvitix.core.security.AdultContent
import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.desktop.client.identity.IdentityProtector
import dev.valvitix.desktop.client.identity.WindowsUserDpapiProtector
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

internal class AdultPinService(
    root: Path,
    protector: IdentityProtector,
    private val deriver: PinDeriver = AndroidCompatiblePinDeriver,
    private val wallClock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
) {
    private val storage = AdultPinStorage(root, protector)
    private val commitLock = Any()
    /**
     * A grant is valid only while this equals unlockedEpoch, and an operation that started at an
     * older value refuses to commit.
     */
    private val epoch = AtomicLong()
    /**
     * Last revision seen in storage; observed stays false until the first transaction, so the
     * first load does not count as an outside change.
     */
    private var observedRevision: ByteArray? = null
    private var observed = false
    /**
     * The grant is a copy of the unlocked record's revision plus the epoch it was issued for; -1
     * means no grant.
     */
    private var unlockedRevision: ByteArray? = null
    private var unlockedEpoch = -1L
    /**
     * Set after a storage failure so the next successful transaction revokes before trusting state
     * again.
     */
    private var unavailable = false
    private var cleanupWarning = false
    val authorizationEpoch: Long get() = epoch.get()

    fun acquirePermit(): AdultAccessPermit = AdultAccessPermit.acquire(this)
    fun status(): AdultPinStatus = withState { record ->
        synchronized(commitLock) {
            val now = safeNow(record)
            /**
             * Repeats the cooldown check with this call's clock reading, ending an unlock while
             * the record is blocked.
             */
            if (record != null && record.blockedUntilMillis > now && unlockedRevision != null) revoke()
            val observedEpoch = epoch.get()
            AdultPinStatus(record?.configured ?: false, hasGrant(record, observedEpoch), record?.attempts ?: 0,
                record?.blockedUntilMillis ?: 0, observedEpoch, cleanupWarning)
        }
    }

    fun setPin(pin: CharArray, isAuthorized: () -> Boolean): Boolean {
        if (!validPin(pin)) return false
        val ownedPin = pin.copyOf()
        try {
            return withState { record ->
                val start = epoch.get()
                synchronized(commitLock) {
                    /**
                     * Changing an existing PIN needs a live grant; a first PIN can be set without
                     * one.
                     */
                    if (record != null && record.configured && !hasGrant(record, start)) return@withState false
                }
                val salt = ByteArray(16).also(random::nextBytes)
                // Derivation runs outside the lock; on failure the salt is zeroed and withState
                // turns the error into AdultPinUnavailable.
                val hash = try { deriver.derive(ownedPin, salt) } catch (failure: Throwable) { salt.fill(0); throw failure }
                val value = PinRecord(true, revision(), safeNow(record), 0, 0, salt, hash)
                try {
                    synchronized(commitLock) {
                        // A lock, revoke or refused callback since start abandons the new record.
                        // Otherwise adopt marks the fresh revision as ours so the next transaction
                        // does not revoke for it, and revoke ends the current unlock.
                        if (!authorized(start, isAuthorized)) return@withState false
                        cleanupWarning = storage.write(value); adopt(value); revoke(); true
                    }
                } finally { value.destroy() }
            }
        } finally { ownedPin.fill('\u0000') }
    }

    fun verify(pin: CharArray, isAuthorized: () -> Boolean): Boolean {
        val ownedPin = pin.copyOf()
        try {
            return withState { record ->
                if (record == null || !record.configured) return@withState false
                val now = safeNow(record)
                if (now < record.blockedUntilMillis) return@withState false
                val start = epoch.get()
                // Malformed input is compared against an empty array, so it counts as a failed
                // attempt.
                val derived = if (validPin(ownedPin)) deriver.derive(ownedPin, record.salt) else ByteArray(0)
                val valid = try {
                    check(!validPin(ownedPin) || derived.size == 32)
                    MessageDigest.isEqual(record.hash, derived)
                } finally { derived.fill(0) }
                synchronized(commitLock) {
                    if (!authorized(start, isAuthorized)) return@withState false
                    // Example: a fifth failure stores 5 and blocks until committedNow + 60000. The
                    // count stays capped at 5, so each failure after the cooldown blocks again.
                    val attempts = if (valid) 0 else (record.attempts + 1).coerceAtMost(5)
                    val committedNow = maxOf(now, safeNow(record))
                    // Keeping the revision means a verify never looks like an outside change to
                    // withState.
                    val updated = PinRecord(true, record.revision.copyOf(), committedNow, attempts,
                        if (attempts == 5) committedNow + COOLDOWN_MILLIS else 0,
                        record.salt.copyOf(), record.hash.copyOf())
                    try {
                        cleanupWarning = storage.write(updated)
                        if (!valid) { revoke(); return@withState false }
                        // The epoch must still equal start after the callback and at the swap; the
                        // grant is issued for start + 1.
                        if (!authorized(start, isAuthorized) || !epoch.compareAndSet(start, start + 1)) { revoke(); return@withState false }
                        clearGrant(); unlockedRevision = updated.revision.copyOf(); unlockedEpoch = start + 1; true
                    } finally { updated.destroy() }
                }
            }
        } finally { ownedPin.fill('\u0000') }
    }

    /**
     * Ends any grant by moving the epoch past unlockedEpoch; storage is untouched.
     */
    fun lock() { epoch.incrementAndGet() }

    fun remove(isAuthorized: () -> Boolean): Boolean = withState { record ->
        synchronized(commitLock) {
            val start = epoch.get()
            if (record == null || !record.configured || !hasGrant(record, start)) return@withState false
            if (!authorized(start, isAuthorized)) return@withState false
            /**
             * A removed PIN is stored as an unconfigured record with a new revision.
             */
            val removed = PinRecord(false, revision(), safeNow(record), 0, 0)
            try {
                cleanupWarning = storage.write(removed); adopt(removed); revoke(); true
            } finally { removed.destroy() }
        }
    }

    fun canAccess(entry: PlaylistEntry): Boolean = if (!AdultContent.isAdultEntry(entry)) true else adultAllowed()
    fun canAccess(category: String, explicitAdult: Boolean = false): Boolean =
        if (explicitAdult || AdultContent.isAdultCategory(category)) adultAllowed() else true

    /**
     * A storage failure denies adult content instead of propagating.
     */
    private fun adultAllowed(): Boolean = try { status().unlocked } catch (_: AdultPinUnavailable) { false }
    private fun validPin(pin: CharArray): Boolean = pin.size in 4..8 && pin.all { it in '0'..'9' }
    private fun revision(): ByteArray = ByteArray(16).also(random::nextBytes)
    /**
     * Example: with a stored floor of 1000 and the clock set back to 400, this returns 1000, so
     * winding the clock back cannot shorten a cooldown.
     */
    private fun safeNow(record: PinRecord?): Long {
        // Upper bound leaves room to add the cooldown without overflowing.
        val now = wallClock(); check(now >= 0L && now <= Long.MAX_VALUE - COOLDOWN_MILLIS)
        return maxOf(now, record?.clockFloorMillis ?: 0)
    }
    private fun hasGrant(record: PinRecord?, expectedEpoch: Long): Boolean {
        val revision = unlockedRevision
        return record != null && record.configured && unlockedEpoch == expectedEpoch &&
            epoch.get() == expectedEpoch && revision != null && MessageDigest.isEqual(revision, record.revision)
    }
    /**
     * The callback runs between two epoch checks, and an exception from it counts as refusal.
     */
    private fun authorized(start: Long, check: () -> Boolean): Boolean {
        if (epoch.get() != start) return false
        val accepted = try { check() } catch (_: Exception) { false }
        return accepted && epoch.get() == start
    }
    private fun clearGrant() { unlockedRevision?.fill(0); unlockedRevision = null; unlockedEpoch = -1 }
    private fun revoke() { clearGrant(); epoch.incrementAndGet() }
    /**
     * Zeroes the previous copy before replacing it, and sets observed so later mismatches trigger
     * revocation.
     */
    private fun adopt(record: PinRecord?) { observedRevision?.fill(0); observedRevision = record?.revision?.copyOf(); observed = true }

    private fun <T> withState(action: (PinRecord?) -> T): T =
        try {
            storage.transaction { record ->
                synchronized(commitLock) {
                    val changed = observed && !sameRevision(observedRevision, record?.revision)
                    if (changed || unavailable) revoke()
                    if (record != null && record.blockedUntilMillis > safeNow(record) && unlockedRevision != null) revoke()
                    adopt(record); unavailable = false
                }
                action(record)
            }
        } catch (_: Exception) {
            // The epoch is bumped only on the first failure in a row or while a grant still
            // exists.
            synchronized(commitLock) { if (!unavailable || unlockedRevision != null) revoke(); unavailable = true }
            throw AdultPinUnavailable()
        } catch (_: LinkageError) {
            synchronized(commitLock) { if (!unavailable || unlockedRevision != null) revoke(); unavailable = true }
            throw AdultPinUnavailable()
        }

    private fun sameRevision(first: ByteArray?, second: ByteArray?): Boolean =
        if (first != null && second != null) MessageDigest.isEqual(first, second) else first == null && second == null

    override fun toString(): String = "AdultPinService(redacted)"

    companion object {
        const val COOLDOWN_MILLIS = 60_000L
        /**
         * Needs a Windows OS name and an absolute LOCALAPPDATA path; any failure becomes
         * AdultPinUnavailable.
         */
        fun forWindowsUser(): AdultPinService = try {
            check(System.getProperty("os.name").startsWith("Windows", true))
            val root = System.getenv("LOCALAPPDATA")?.let { Path.of(it) } ?: throw AdultPinUnavailable()
            check(root.isAbsolute)
            AdultPinService(root.resolve("ValviTix/adult-pin"), WindowsUserDpapiProtector())
        } catch (_: Exception) {
            throw AdultPinUnavailable()
        }
    }
}
