/*
 * Keeps a pointer to the live catalog on disk under a root directory, encrypted through the
 * IdentityProtector. The pointer moves between a current and a previous file as new candidate
 * catalogs are promoted. Candidates are created under catalogs/ and tracked by identity together
 * with the removal lineage current at their creation. They are then promoted either in one locked
 * step (promote, promoteExpected) or in two (preparePromotion, then publishPrepared or
 * discardPrepared), copying favorites from the prior catalog when both sources share scope. Every
 * public operation except cleanupForgotten and cleanupPrevious runs inside locked, which
 * serializes work through a process-wide monitor plus a file lock; those two also run inside
 * locked but catch its failures and return false. Baselines hold hashes of the pointer and
 * favorite-revision files so that later writes detect changes, and forgetCurrent swaps the pointer
 * for a record of directories that cleanupForgotten then deletes.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.identity.IdentityProtector
import dev.valvitix.desktop.client.identity.WindowsUserDpapiProtector
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.spec.SecretKeySpec

/**
 * The three function parameters default to an atomic replacing move, deleteIfExists and the
 * catalog's own toggleFavorite, so these filesystem and catalog steps can be swapped out.
 */
class PersistentCatalogRepository(
    root: Path,
    private val protector: IdentityProtector,
    private val publish: (Path, Path) -> Unit = { from, to ->
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    },
    private val removeTemporary: (Path) -> Unit = { Files.deleteIfExists(it) },
    private val writeFavoriteFlag: (SessionCatalog, Long, () -> Boolean) -> Unit = { catalog, index, authorized ->
        catalog.toggleFavorite(index, authorized)
    },
) {
    // Stored absolute and normalized because locked compares it with toRealPath, which returns the
    // same form only for a normalized absolute path without links.
    private val root = root.toAbsolutePath().normalize()
    private val catalogs = this.root.resolve("catalogs")
    // The live pointer: either an encrypted descriptor of the current catalog or a forgotten
    // record; readForgotten and readDescriptor tell these apart by their tag.
    private val current = this.root.resolve("current.dpapi")
    // A copy of the pointer that current held before the last promotion; its directory is removed
    // later by cleanupPrevious or cleanupForgotten.
    private val previous = this.root.resolve("previous.dpapi")
    private val favoriteRevisionFile = this.root.resolve("favorites-revision.dpapi")
    // Temporary files from toggleFavorite whose removal failed, kept in insertion order until
    // retryFavoriteCleanup removes them.
    private val favoriteCleanup = linkedSetOf<Path>()
    // Maps each unpromoted candidate, by reference, to its directory; entries leave this map on
    // commit or discard, and validateCurrent accepts a catalogs/ child only if it is one of these
    // values.
    private val candidates = IdentityHashMap<SessionCatalog, Path>()
    // Lineage seen when the candidate was created; promotion compares it with
    // currentRemovalLineage, so a forgetCurrent in between turns the promotion into a
    // CatalogPromotionConflict.
    private val candidateLineages = IdentityHashMap<SessionCatalog, String>()
    // Each handle maps to its state from registration in preparePromotion until cleanupPreparation
    // has removed every temporary file it made.
    private val preparations = IdentityHashMap<PreparedCatalogPromotion, Preparation>()

    // validateCurrent yields null when there is no pointer or it is a forgotten record, so
    // snapshot and source are then null. The favorite token is the same SHA-256 of the whole file
    // that favoriteRevisionCipherHash gives, but computing it here also decrypts the file and
    // checks its tag.
    fun capturePromotionBaseline(): CatalogPromotionBaseline = locked {
        val descriptor = validateCurrent()
        CatalogPromotionBaseline(
            this,
            currentPointerHash(),
            descriptor?.snapshot,
            descriptor?.source,
            favoriteRevisionToken(),
        )
    }

    fun requirePromotionBaseline(baseline: CatalogPromotionBaseline) = locked {
        checkBaseline(baseline)
    }

    // Hashes the whole file, envelope and ciphertext, without decrypting it, and returns null when
    // no pointer exists. Masking with 0xff makes a byte of -1 print as "ff" rather than a
    // sign-extended value.
    private fun currentPointerHash(): String? {
        if (!exists(current)) return null
        val bytes = readProtected(current)
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } finally {
            bytes.fill(0)
        }
    }

    // The owner check rejects baselines captured by another repository instance. A pointer or
    // favorite file that differs from the captured hash raises CatalogPromotionConflict.
    private fun checkBaseline(baseline: CatalogPromotionBaseline) {
        check(baseline.owner === this)
        if (currentPointerHash() != baseline.pointerHash || favoriteRevisionCipherHash() != baseline.favoriteToken) {
            throw CatalogPromotionConflict()
        }
    }

    // authorized is asked before every irreversible step, and false is returned as soon as it
    // refuses. The order is to verify that the catalog matches current, validate the old revision
    // file, publish a new revision file, then write the flag.
    fun toggleFavorite(catalog: SessionCatalog, index: Long, authorized: () -> Boolean): Boolean = locked {
        if (!authorized()) return@locked false
        val descriptor = readDescriptor(current)
        // The catalog must still be the one the current pointer names; toggling one that has been
        // replaced is refused.
        catalog.verifyPreparedSnapshot(descriptor.snapshot)
        check(index in 0 until catalog.count)
        // Called only for its checks: it fails if the existing revision file is malformed or does
        // not decrypt to the expected tag.
        favoriteRevisionToken()
        // A fresh random nonce makes every revision file different, so the cipher hash changes and
        // any baseline captured before this toggle now conflicts.
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes)
        val plain = favoriteRevisionTag + nonce
        // The plaintext is wiped whether protect succeeds or throws.
        val cipher = try { protector.protect(plain) } finally { nonce.fill(0); plain.fill(0) }
        var temporary: Path? = null
        var primary: Throwable? = null
        try {
            // Bounded to 64 KiB so the finished file stays within the size readProtected will
            // accept.
            check(cipher.isNotEmpty() && cipher.size <= 64 * 1024)
            if (!authorized()) return@locked false
            val bytes = envelope + cipher
            try {
                val created = Files.createTempFile(root, ".favorite-revision-", ".tmp")
                temporary = created
                // Registered before any write, so that a temporary whose removal later fails is
                // already known to retryFavoriteCleanup.
                favoriteCleanup.add(created)
                writeForced(created, bytes)
                if (!authorized()) return@locked false
                // The revision file is replaced before the flag is written. A failure in
                // writeFavoriteFlag therefore still leaves a new revision, and earlier baselines
                // conflict.
                publish(created, favoriteRevisionFile)
            } finally {
                bytes.fill(0)
            }
            if (!authorized()) return@locked false
            // authorized is passed on so that the flag writer can ask again.
            writeFavoriteFlag(catalog, index, authorized)
            true
        } catch (failure: Throwable) {
            primary = failure
            throw failure
        } finally {
            cipher.fill(0)
            // After a successful publish the temporary has been moved away; with the default
            // removeTemporary, deleting it is then a no-op that still counts as removed.
            temporary?.let { value ->
                try {
                    removeTemporary(value)
                    favoriteCleanup.remove(value)
                } catch (cleanup: Exception) {
                    // A failed removal only masks the outcome when nothing else went wrong.
                    val first = primary ?: throw PersistentCatalogFailure()
                    // The cleanup error is attached to the real failure instead of replacing it.
                    first.addSuppressed(cleanup)
                }
            }
        }
    }

    // Iterates over a copy so that paths can leave the set during the loop. It returns false if
    // any removal still fails, and those paths stay listed.
    fun retryFavoriteCleanup(): Boolean = locked {
        var clean = true
        favoriteCleanup.toList().forEach { path ->
            try { removeTemporary(path); favoriteCleanup.remove(path) } catch (_: Exception) { clean = false }
        }
        clean
    }

    // Used by checkBaseline; it hashes the raw bytes without decrypting, so it costs no call to
    // the protector.
    private fun favoriteRevisionCipherHash(): String? {
        if (!exists(favoriteRevisionFile)) return null
        val bytes = readProtected(favoriteRevisionFile)
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } finally { bytes.fill(0) }
    }

    private fun favoriteRevisionToken(): String? {
        if (!exists(favoriteRevisionFile)) return null
        val bytes = readProtected(favoriteRevisionFile)
        // readProtected has already verified the envelope prefix and at least one byte after it,
        // so this range is never empty.
        val cipher = bytes.copyOfRange(envelope.size, bytes.size)
        try {
            val plain = protector.unprotect(cipher)
            try {
                // The plaintext must be exactly the tag followed by the 32 nonce bytes that
                // toggleFavorite writes.
                check(plain.size == favoriteRevisionTag.size + 32 && plain.copyOfRange(0, favoriteRevisionTag.size).contentEquals(favoriteRevisionTag))
            } finally { plain.fill(0) }
            return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } finally {
            cipher.fill(0)
            bytes.fill(0)
        }
    }

    // Compares the caller's live favorite counter with the value it had at preparation; a change
    // means favorites moved while the promotion was being built.
    private fun checkPreparation(state: Preparation, checkCancelled: () -> Unit) {
        checkCancelled()
        if (state.currentFavoriteRevision() != state.favoriteRevision) throw CatalogPromotionConflict()
    }

    // Works in three phases. The first, under the lock, validates the candidate and registers the
    // state. The second runs outside the lock and does the slow work of clearing and copying
    // favorites and writing the new and old pointers to temporaries, with guard between steps. The
    // third reacquires the lock, checks the baseline again and marks the state ready. Any failure
    // discards the handle.
    fun preparePromotion(
        candidate: SessionCatalog,
        source: SavedCatalogSource,
        baseline: CatalogPromotionBaseline,
        favoriteRevision: Long,
        currentFavoriteRevision: () -> Long,
        checkCancelled: () -> Unit,
    ): PreparedCatalogPromotion {
        val handle = PreparedCatalogPromotion(this)
        var oldPointer: ByteArray? = null
        val snapshot = candidate.snapshot()
        val state = locked {
            checkBaseline(baseline)
            checkCancelled()
            val owned = candidates[candidate] ?: throw PersistentCatalogFailure()
            // A lineage mismatch means the pointer was forgotten after this candidate was created.
            if (candidateLineages[candidate] != currentRemovalLineage()) throw CatalogPromotionConflict()
            check(snapshot.directory == owned && snapshot.count > 0)
            validateDirectory(snapshot)
            val lineage = checkNotNull(candidateLineages[candidate])
            val preparation = Preparation(candidate, source, baseline, favoriteRevision, currentFavoriteRevision, snapshot, lineage)
            checkPreparation(preparation, checkCancelled)
            // The pointer bytes are copied still encrypted; publishPrepared installs them as
            // previous. They are wiped in the finally block.
            oldPointer = if (baseline.snapshot != null) readProtected(current) else null
            // Registered before the slow phase so that discardPrepared can find and remove this
            // preparation's temporaries if that phase fails.
            preparations[handle] = preparation
            preparation
        }
        try {
            fun guard() = checkPreparation(state, checkCancelled)
            guard()
            // Clear the candidate's favorites before carrying over those of the previous catalog.
            for (row in 0 until candidate.count) {
                guard()
                // toggleFavorite flips a flag, so toggling only the set rows leaves every row
                // cleared.
                if (candidate.favorite(row)) candidate.toggleFavorite(row)
            }
            baseline.snapshot?.let { old ->
                baseline.source?.takeIf { it.sameScope(source) }?.let {
                    SessionCatalog.reopenPersistent(old).use { prior ->
                        StreamingFavoriteTransfer.transfer(prior, candidate, root) { guard() }
                    }
                }
            }
            candidate.finish()
            guard()
            val bytes = encodeProtected(Descriptor(state.snapshot, source, state.lineage))
            try {
                // The path is stored on the state before the write, so cleanup removes the file
                // even if writing fails midway.
                state.currentTemporary = Files.createTempFile(root, ".publish-prepared-", ".tmp")
                writeForced(checkNotNull(state.currentTemporary), bytes)
            } finally { bytes.fill(0) }
            oldPointer?.let { value ->
                state.previousTemporary = Files.createTempFile(root, ".previous-prepared-", ".tmp")
                writeForced(checkNotNull(state.previousTemporary), value)
            }
            guard()
            // Another process may have changed the pointer while the lock was released, so the
            // baseline and favorite revision are checked again. ready is set only if this exact
            // state is still registered for the handle.
            locked { checkBaseline(baseline); guard(); check(preparations[handle] === state); state.ready = true }
            return handle
        } catch (failure: Throwable) {
            try {
                // A false result means some temporary could not be removed; the handle then stays
                // registered with cleanupPending for retryPreparedCleanup.
                if (!discardPrepared(handle)) failure.addSuppressed(PersistentCatalogFailure())
            } catch (cleanup: Exception) {
                failure.addSuppressed(cleanup)
            }
            throw failure
        } finally {
            oldPointer?.fill(0)
        }
    }

    // Repeats every preparation check under the lock, then runs the commit inside commitGuard. The
    // default runs it directly; a caller can wrap it in its own critical section. The commit block
    // checks again because the guard may run it later.
    fun publishPrepared(
        handle: PreparedCatalogPromotion,
        checkCancelled: () -> Unit,
        commitGuard: (() -> Unit) -> Unit = { it() },
    ): SavedCatalog = locked {
        check(handle.owner === this)
        val state = preparations[handle] ?: throw PersistentCatalogFailure()
        check(state.ready && !state.committed)
        checkBaseline(state.baseline)
        checkPreparation(state, checkCancelled)
        state.candidate.verifyPreparedSnapshot(state.snapshot)
        check(candidates[state.candidate] == state.snapshot.directory)
        validateDirectory(state.snapshot)
        var result: SavedCatalog? = null
        var failure: Throwable? = null
        val catalog = try {
            try {
                commitGuard {
                    check(!state.committed)
                    checkBaseline(state.baseline)
                    checkPreparation(state, checkCancelled)
                    // previous is filled first with a copy of the pointer that current still
                    // holds. If publish then fails, current is unchanged and previous names the
                    // same directory.
                    state.previousTemporary?.let { Files.move(it, previous, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
                    publish(checkNotNull(state.currentTemporary), current)
                    state.committed = true
                    // retainFilesOnClose is called so that closing the candidate no longer removes
                    // the directory that current now names. Dropping it from both maps also makes
                    // discard reject it.
                    state.candidate.retainFilesOnClose()
                    candidates.remove(state.candidate)
                    candidateLineages.remove(state.candidate)
                }
                // Fails if commitGuard returned without running the block.
                check(state.committed)
                SavedCatalog(state.candidate, state.source, state.baseline.snapshot).also { result = it }
            } catch (caught: Throwable) {
                failure = caught
                // Once the pointer is replaced, any Exception is turned into
                // PersistentCatalogFailure(true), the form used in this class only for failures
                // after a commit.
                if (state.committed && caught is Exception) throw PersistentCatalogFailure(true)
                throw caught
            }
        } catch (thrown: Throwable) {
            // Temporaries are cleaned only after a commit. An uncommitted preparation stays
            // registered and ready, so publish can be retried or the handle discarded.
            if (state.committed && !cleanupPreparation(handle, state)) {
                val saved = result
                if (saved != null) saved.cleanupWarning = true else failure?.addSuppressed(PersistentCatalogFailure(true))
            }
            throw thrown
        }
        // A leftover temporary after a successful commit is reported as a warning on the result
        // rather than as an error.
        if (state.committed && !cleanupPreparation(handle, state)) catalog.cleanupWarning = true
        catalog
    }

    // An unknown handle counts as already clean and returns true. Clearing ready blocks any later
    // publishPrepared with this handle.
    fun discardPrepared(handle: PreparedCatalogPromotion): Boolean = locked {
        check(handle.owner === this)
        val state = preparations[handle] ?: return@locked true
        state.ready = false
        state.cleanupPending = true
        cleanupPreparation(handle, state)
    }

    // Only preparations that were discarded or committed are retried; ready ones still waiting for
    // publish are left alone.
    fun retryPreparedCleanup(): Boolean = locked {
        var clean = true
        preparations.entries.toList().forEach { (handle, state) ->
            if (state.cleanupPending && !cleanupPreparation(handle, state)) clean = false
        }
        clean
    }

    // The handle is dropped only when every temporary was removed, so a false result keeps it
    // available for retryPreparedCleanup.
    private fun cleanupPreparation(handle: PreparedCatalogPromotion, state: Preparation): Boolean {
        state.cleanupPending = true
        var clean = true
        listOfNotNull(state.currentTemporary, state.previousTemporary).forEach { value ->
            try { removeTemporary(value) } catch (_: Exception) { clean = false }
        }
        if (clean) preparations.remove(handle)
        return clean
    }

    // A pending forgotten record must be cleaned up before a new candidate is created.
    // validateCurrent then checks that the current catalog reopens, or, with no pointer, that
    // catalogs/ holds no unowned directories.
    fun createCandidate(): SessionCatalog = locked {
        check(readForgotten() == null || cleanupForgottenLocked())
        validateCurrent()
        val candidate = SessionCatalog.createUnder(catalogs)
        try {
            val directory = candidate.snapshot().directory
            val lineage = currentRemovalLineage()
            candidates[candidate] = directory
            candidateLineages[candidate] = lineage
            candidate
        } catch (failure: Exception) {
            // A failure while closing is swallowed so that the original exception propagates.
            try { candidate.close() } catch (_: Exception) {}
            throw failure
        }
    }

    fun reopen(): SavedCatalog? {
        // Checked outside locked, because locked would create the root directory.
        if (!exists(root)) return null
        return locked {
            // A forgotten pointer means there is no catalog to reopen.
            if (readForgotten() != null) return@locked null
            if (!exists(current)) {
                check(!exists(previous))
                // With no pointer, every entry in catalogs/ must be the directory of a candidate
                // held by this instance.
                Files.list(catalogs).use { children -> check(children.allMatch { candidates.values.any { owned -> owned == it } }) }
                return@locked null
            }
            val descriptor = readDescriptor(current)
            // readDescriptor validates the directory's files before the catalog is reopened.
            SavedCatalog(SessionCatalog.reopenPersistent(descriptor.snapshot), descriptor.source)
        }
    }

    fun promote(candidate: SessionCatalog, source: SavedCatalogSource, checkCancelled: () -> Unit, commitGuard: (() -> Unit) -> Unit = { it() }): SavedCatalog = promoteChecked(candidate, source, null, checkCancelled, commitGuard)

    fun promoteExpected(
        candidate: SessionCatalog, source: SavedCatalogSource, baseline: CatalogPromotionBaseline,
        checkCancelled: () -> Unit, commitGuard: (() -> Unit) -> Unit,
    ): SavedCatalog = promoteChecked(candidate, source, baseline, checkCancelled, commitGuard)

    // Single-lock promotion. Unlike preparePromotion, it does not clear the candidate's favorites
    // first, and it copies the current pointer into previous at commit time rather than from a
    // prepared temporary.
    private fun promoteChecked(
        candidate: SessionCatalog, source: SavedCatalogSource, baseline: CatalogPromotionBaseline?,
        checkCancelled: () -> Unit, commitGuard: (() -> Unit) -> Unit,
    ): SavedCatalog = locked {
        baseline?.let(::checkBaseline)
        val owned = candidates[candidate] ?: throw PersistentCatalogFailure()
        if (candidateLineages[candidate] != currentRemovalLineage()) throw CatalogPromotionConflict()
        val snapshot = candidate.snapshot()
        check(snapshot.directory == owned && snapshot.count > 0)
        validateDirectory(snapshot)
        // Read after the candidate checks; null when there is no pointer or it is a forgotten
        // record, and in that case no favorites are copied and previous is not written.
        val old = validateCurrent()
        checkCancelled()
        if (old != null && old.source.sameScope(source)) {
            SessionCatalog.reopenPersistent(old.snapshot).use { prior ->
                StreamingFavoriteTransfer.transfer(prior, candidate, root, checkCancelled)
            }
        }
        candidate.finish()
        checkCancelled()
        val lineage = checkNotNull(candidateLineages[candidate])
        val bytes = encodeProtected(Descriptor(snapshot, source, lineage))
        // Created before the try, so the catch below removes it even if writeForced fails.
        val temporary = Files.createTempFile(root, ".publish-", ".tmp")
        var committed = false
        var result: SavedCatalog? = null
        var primaryFailure: Throwable? = null
        val catalog = try {
            try {
                writeForced(temporary, bytes)
                commitGuard {
                    check(!committed)
                    checkCancelled()
                    baseline?.let(::checkBaseline)
                    // The old pointer moves to previous only once nothing can refuse the commit, so
                    // a refused one leaves previous naming the directory it named before.
                    if (old != null) {
                        val prior = readProtected(current)
                        try { atomicWrite(previous, prior) } finally { prior.fill(0) }
                    }
                    publish(temporary, current)
                    committed = true
                    candidate.retainFilesOnClose()
                    candidates.remove(candidate)
                    candidateLineages.remove(candidate)
                }
                check(committed)
                SavedCatalog(candidate, source, old?.snapshot).also { result = it }
            } catch (failure: Throwable) {
                primaryFailure = failure
                // Once the pointer is replaced, any Exception becomes
                // PersistentCatalogFailure(true).
                if (committed && failure is Exception) throw PersistentCatalogFailure(true)
                throw failure
            }
        } catch (thrown: Throwable) {
            bytes.fill(0)
            try {
                // If removal fails after a commit, a warning is set on the result. Before a commit
                // it is attached to the primary failure, or it becomes the error if there was
                // none.
                removeTemporary(temporary)
            } catch (_: Exception) {
                if (committed) {
                    result?.cleanupWarning = true
                } else {
                    val first = primaryFailure ?: throw PersistentCatalogFailure()
                    first.addSuppressed(PersistentCatalogFailure())
                }
            }
            throw thrown
        }
        bytes.fill(0)
        try {
            removeTemporary(temporary)
        } catch (_: Exception) {
            // After a commit, a temporary that cannot be removed only sets cleanupWarning.
            if (!committed) throw PersistentCatalogFailure()
            catalog.cleanupWarning = true
        }
        catalog
    }

    // Refuses to close a candidate whose directory the live pointer names. An existing directory
    // must hold exactly the three catalog files before it is closed. The value returned is the
    // lineage removed for the candidate.
    fun discard(candidate: SessionCatalog): String? = locked {
        val owned = candidates[candidate] ?: throw PersistentCatalogFailure()
        // A forgotten pointer names no live directory, so nothing is protected from discard.
        val directory = if (exists(current) && readForgotten() == null) readDescriptor(current).snapshot.directory else null
        check(owned != directory)
        if (exists(owned)) verifyKnownDirectory(owned)
        candidate.close()
        candidates.remove(candidate)
        candidateLineages.remove(candidate)
    }

    // Replaces the pointer with a forgotten record that lists the current and previous directory
    // names under a new random lineage; the directories remain until cleanupForgotten. It returns
    // true when there is nothing to forget.
    fun forgetCurrent(baseline: CatalogPromotionBaseline, authorized: () -> Boolean): Boolean = locked {
        checkBaseline(baseline)
        if (!authorized()) return@locked false
        val descriptor = validateCurrent() ?: return@locked true
        val names = linkedSetOf(descriptor.snapshot.directory.fileName.toString())
        // Only the directory name of previous is needed, so its files are not validated.
        if (exists(previous)) names += readDescriptor(previous, validateFiles = false).snapshot.directory.fileName.toString()
        val bytes = encodeForgotten(names.toList(), UUID.randomUUID().toString())
        val temporary = Files.createTempFile(root, ".forget-", ".tmp")
        var committed = false
        var primary: Throwable? = null
        try {
            writeForced(temporary, bytes)
            // The baseline and authorization are checked again after the write, directly before
            // the pointer is replaced.
            checkBaseline(baseline)
            if (!authorized()) return@locked false
            publish(temporary, current)
            committed = true
            true
        } catch (failure: Throwable) {
            primary = failure
            throw failure
        } finally {
            bytes.fill(0)
            try {
                removeTemporary(temporary)
            } catch (_: Exception) {
                // After a commit a leftover temporary is an error with the true flag; before a
                // commit it is raised only when no other failure is already propagating.
                if (committed) throw PersistentCatalogFailure(true)
                if (primary == null) throw PersistentCatalogFailure()
            }
        }
    }

    // Every failure, including LinkageError, is reported as false.
    fun cleanupForgotten(): Boolean =
        try { locked { cleanupForgottenLocked() } } catch (_: Exception) { false } catch (_: LinkageError) { false }

    // Validates every named directory and checks that previous is among the names before anything
    // is deleted. It then deletes previous and then each directory's navigation index, files and
    // directory. Finally it rewrites the record with no names and the same lineage. For example,
    // names [catalog-a, catalog-b] end as an empty record, which readForgotten still returns, so
    // reopen keeps returning null.
    private fun cleanupForgottenLocked(): Boolean {
        val forgotten = readForgotten() ?: return true
        val names = forgotten.names
        if (exists(previous)) {
            val old = readDescriptor(previous, validateFiles = false)
            check(old.snapshot.directory.fileName.toString() in names)
        }
        names.forEach { name ->
            val directory = catalogs.resolve(name)
            if (exists(directory)) validateCatalogDirectory(directory)
        }
        if (exists(previous)) Files.delete(previous)
        names.forEach { name ->
            val directory = catalogs.resolve(name)
            // Directories that are already gone are skipped, so a run after a partial deletion can
            // finish.
            if (!exists(directory)) return@forEach
            validateCatalogDirectory(directory)
            NavigationIndex.delete(directory)
            files.forEach { file ->
                val path = directory.resolve(file)
                if (exists(path)) {
                    check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && path.toRealPath() == path)
                    Files.delete(path)
                }
            }
            Files.delete(directory)
        }
        // An empty list means an earlier run already finished, so current is not rewritten.
        if (names.isNotEmpty()) {
            val bytes = encodeForgotten(emptyList(), forgotten.lineage)
            try { atomicWrite(current, bytes) } finally { bytes.fill(0) }
        }
        return true
    }

    // Returns the forgotten record's lineage, otherwise the descriptor's lineage, which is empty
    // for descriptors stored under descriptorTag, otherwise an empty string when no pointer
    // exists.
    private fun currentRemovalLineage(): String {
        readForgotten()?.let { return it.lineage }
        return if (exists(current)) readDescriptor(current, validateFiles = false).lineage else ""
    }

    // Returns null when there is no pointer or it holds a descriptor. The record layout is tag,
    // writeUTF lineage, int count from 0 to 2, then that many writeUTF names.
    private fun readForgotten(): Forgotten? {
        if (!exists(current)) return null
        val bytes = readProtected(current)
        val cipher = bytes.copyOfRange(envelope.size, bytes.size)
        val plain = try {
            protector.unprotect(cipher)
        } finally { cipher.fill(0); bytes.fill(0) }
        try {
            // The three tags have equal length, so one prefix of that size is enough to identify
            // any record kind.
            check(plain.size <= 64 * 1024 && plain.size >= descriptorTag.size)
            val tag = plain.copyOfRange(0, descriptorTag.size)
            if (tag.contentEquals(descriptorTag) || tag.contentEquals(lineageDescriptorTag)) return null
            check(tag.contentEquals(forgottenTag))
            return DataInputStream(ByteArrayInputStream(plain)).use { input ->
                input.skipBytes(forgottenTag.size)
                val lineage = input.readUTF()
                // The round trip accepts only the lowercase canonical form, because UUID.toString
                // prints lowercase: an uppercase lineage parses but no longer matches after
                // conversion.
                check(UUID.fromString(lineage).toString() == lineage)
                val count = input.readInt()
                check(count in 0..2)
                val names = List(count) { input.readUTF().also { check(it.matches(Regex("catalog-[A-Za-z0-9-]+"))) } }
                // Duplicate names and trailing bytes are rejected.
                check(names.distinct().size == names.size && input.available() == 0)
                Forgotten(names, lineage)
            }
        } finally { plain.fill(0) }
    }

    // Writes the layout that readForgotten parses, encrypts it and prefixes the envelope. The same
    // name pattern and the limit of at most two names apply.
    private fun encodeForgotten(names: List<String>, lineage: String): ByteArray {
        check(names.size <= 2 && names.distinct().size == names.size)
        check(UUID.fromString(lineage).toString() == lineage)
        val output = WipingBytes()
        try {
            DataOutputStream(output).use { data ->
                data.write(forgottenTag)
                data.writeUTF(lineage)
                data.writeInt(names.size)
                names.forEach { name -> check(name.matches(Regex("catalog-[A-Za-z0-9-]+"))); data.writeUTF(name) }
            }
            val plain = output.toByteArray()
            val cipher = try { protector.protect(plain) } finally { plain.fill(0) }
            try {
                check(cipher.isNotEmpty() && cipher.size <= 64 * 1024)
                return envelope + cipher
            } finally { cipher.fill(0) }
        } finally { output.wipe() }
    }

    // Deletes a previous catalog only when the snapshot matches the recorded previous in
    // directory, count and key, and current does not name it. Keys are compared with
    // MessageDigest.isEqual. Every row's entry and flag is read, with checkCancelled between rows,
    // before anything is deleted. Any failure returns false.
    fun cleanupPrevious(snapshot: CatalogSnapshot, checkCancelled: () -> Unit = {}): Boolean = try {
        locked {
            check(readDescriptor(current).snapshot.directory != snapshot.directory)
            check(exists(previous))
            val recorded = readDescriptor(previous).snapshot
            check(recorded.directory == snapshot.directory && recorded.count == snapshot.count)
            val recordedKey = recorded.key.encoded
            val suppliedKey = snapshot.key.encoded
            try {
                check(MessageDigest.isEqual(recordedKey, suppliedKey))
            } finally {
                recordedKey.fill(0)
                suppliedKey.fill(0)
            }
            validateDirectory(snapshot)
            SessionCatalog.reopenPersistent(snapshot).use { old ->
                for (row in 0 until old.count) { checkCancelled(); old.entry(row); old.favorite(row) }
            }
            checkCancelled()
            NavigationIndex.delete(snapshot.directory)
            files.forEach { Files.delete(snapshot.directory.resolve(it)) }
            Files.delete(snapshot.directory)
            // previous is removed only if it still names the directory just deleted.
            if (exists(previous) && readDescriptor(previous, validateFiles = false).snapshot.directory == snapshot.directory) Files.delete(previous)
            true
        }
    } catch (_: Exception) { false } catch (_: LinkageError) { false }

    private fun validateCurrent(): Descriptor? {
        if (readForgotten() != null) return null
        // With no pointer, previous must be absent, and every entry in catalogs/ must be a
        // directory owned by a live candidate of this instance.
        if (!exists(current)) { check(!exists(previous)); Files.list(catalogs).use { children -> check(children.allMatch { candidates.values.any { owned -> owned == it } }) }; return null }
        val descriptor = readDescriptor(current)
        // Opened and closed straight away, only to prove that the catalog can be opened.
        SessionCatalog.reopenPersistent(descriptor.snapshot).use { }
        return descriptor
    }

    // The directory must be a direct child of catalogs/ whose name fits the pattern, and must be a
    // real directory rather than a link. It must contain exactly the three catalog files, each a
    // regular file.
    private fun verifyKnownDirectory(directory: Path) {
        check(directory.toAbsolutePath().normalize().parent == catalogs)
        check(directory.fileName.toString().matches(Regex("catalog-[A-Za-z0-9-]+")))
        check(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) && directory.toRealPath() == directory)
        Files.list(directory).use { children -> check(children.map { it.fileName.toString() }.toList().toSet() == files.toSet()) }
        files.forEach { name -> check(Files.isRegularFile(directory.resolve(name), LinkOption.NOFOLLOW_LINKS)) }
    }

    // Entry counts below 2^60 keep count * 8 within a Long. For 1000 entries, offsets.bin must be
    // 8000 bytes and favorites.bin 1000 bytes.
    private fun validateDirectory(snapshot: CatalogSnapshot) {
        verifyKnownDirectory(snapshot.directory)
        val count = snapshot.count
        check(count in 0 until (1L shl 60))
        check(Files.size(snapshot.directory.resolve("offsets.bin")) == snapshot.count * 8)
        check(Files.size(snapshot.directory.resolve("favorites.bin")) == snapshot.count)
    }

    // Serializes repository access within the process and across processes through a file lock.
    private fun <T> locked(action: () -> T): T = synchronized(processLock) {
        try {
            // Climbs to the nearest existing ancestor, which must be a real directory and not a
            // link, before any directory is created beneath it.
            var ancestor: Path? = root
            while (ancestor != null && !exists(ancestor)) ancestor = ancestor.parent
            check(ancestor != null && Files.isDirectory(ancestor, LinkOption.NOFOLLOW_LINKS) && ancestor.toRealPath() == ancestor)
            Files.createDirectories(root)
            // Each level is checked again after creation, so a link put in place of root or
            // catalogs/ is rejected.
            check(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) && root.toRealPath() == root)
            Files.createDirectories(catalogs)
            check(Files.isDirectory(catalogs, LinkOption.NOFOLLOW_LINKS) && catalogs.toRealPath() == catalogs)
            val lock = root.resolve("repository.lock")
            check(!Files.isSymbolicLink(lock))
            // processLock belongs to the companion and so is shared by every instance. This
            // matters because FileChannel.lock throws OverlappingFileLockException when the same
            // JVM already holds that lock.
            FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                channel.lock().use { action() }
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: PersistentCatalogFailure) {
            throw failure
        } catch (_: Exception) {
            throw PersistentCatalogFailure()
        } catch (_: LinkageError) {
            throw PersistentCatalogFailure()
        }
    }

    private fun exists(path: Path): Boolean = try {
        // Links are not followed, so a dangling link counts as existing. When neither check can
        // decide, the status is unknown and the call fails.
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) false
        else if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) true
        else throw PersistentCatalogFailure()
    } catch (_: Exception) { throw PersistentCatalogFailure() }

    // Requires a regular file between envelope + 1 and envelope + 64 KiB in size that starts with
    // the envelope. Comparing the bytes read with the earlier size catches a file that changed in
    // between.
    private fun readProtected(path: Path): ByteArray {
        check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        val size = Files.size(path)
        check(size in (envelope.size + 1L)..(64 * 1024 + envelope.size))
        val bytes = Files.readAllBytes(path)
        check(bytes.size == size.toInt() && bytes.copyOfRange(0, envelope.size).contentEquals(envelope))
        return bytes
    }

    // The plaintext layout is tag, name, count, a 32-byte key, five source strings and, with the
    // lineage tag only, a UUID lineage. validateFiles = false skips the directory checks when only
    // the name or lineage is needed.
    private fun readDescriptor(path: Path, validateFiles: Boolean = true): Descriptor {
        val bytes = readProtected(path)
        val cipher = bytes.copyOfRange(envelope.size, bytes.size)
        val plain = try {
            protector.unprotect(cipher)
        } finally { cipher.fill(0); bytes.fill(0) }
        try {
            check(plain.size <= 64 * 1024)
            return DataInputStream(ByteArrayInputStream(plain)).use { input ->
                val tag = ByteArray(descriptorTag.size).also(input::readFully)
                check(tag.contentEquals(descriptorTag) || tag.contentEquals(lineageDescriptorTag))
                val name = input.readString()
                check(name.matches(Regex("catalog-[A-Za-z0-9-]+")))
                val count = input.readLong()
                check(count in 0 until (1L shl 60))
                val rawKey = ByteArray(32).also(input::readFully)
                // SecretKeySpec clones its key bytes, so wiping rawKey leaves the key intact.
                val key = try { SecretKeySpec(rawKey, "AES") } finally { rawKey.fill(0) }
                val source = SavedCatalogSource(
                    kind = input.readString(),
                    address = input.readString(),
                    username = input.readString(),
                    password = input.readString(),
                    privateFile = input.readString(),
                )
                val lineage = if (tag.contentEquals(lineageDescriptorTag)) input.readString().also {
                    check(UUID.fromString(it).toString() == it)
                } else ""
                // Trailing bytes after the last field are rejected.
                check(input.available() == 0)
                val snapshot = CatalogSnapshot(catalogs.resolve(name), key, count)
                if (validateFiles) validateDirectory(snapshot)
                return Descriptor(snapshot, source, lineage)
            }
        } finally { plain.fill(0) }
    }

    // An empty lineage is written with descriptorTag and no lineage field; otherwise
    // lineageDescriptorTag is used and the lineage is appended, which matches how readDescriptor
    // reads it.
    private fun encodeProtected(descriptor: Descriptor): ByteArray {
        val output = WipingBytes()
        val rawKey = descriptor.snapshot.key.encoded
        try {
            // The key must be 32 bytes, matching the fixed read in readDescriptor.
            check(rawKey.size == 32)
            DataOutputStream(output).use { data ->
                data.write(if (descriptor.lineage.isEmpty()) descriptorTag else lineageDescriptorTag)
                data.writeString(descriptor.snapshot.directory.fileName.toString())
                data.writeLong(descriptor.snapshot.count)
                data.write(rawKey)
                listOf(
                    descriptor.source.kind,
                    descriptor.source.address,
                    descriptor.source.username,
                    descriptor.source.password,
                    descriptor.source.privateFile,
                ).forEach { data.writeString(it) }
                if (descriptor.lineage.isNotEmpty()) data.writeString(descriptor.lineage)
            }
            val plain = output.toByteArray()
            val cipher = try { protector.protect(plain) } finally { plain.fill(0) }
            try {
                check(cipher.isNotEmpty() && cipher.size <= 64 * 1024)
                return envelope + cipher
            } finally { cipher.fill(0) }
        } finally {
            output.wipe()
            rawKey.fill(0)
        }
    }

    // The file must already exist, since CREATE is not given. The loop covers partial writes, and
    // force(true) flushes data and metadata before the file is published.
    private fun writeForced(path: Path, bytes: ByteArray) =
        FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
            val buffer = ByteBuffer.wrap(bytes)
            while (buffer.hasRemaining()) channel.write(buffer)
            channel.force(true)
        }

    // After a successful publish the temporary no longer exists, so deleteIfExists only matters
    // when the write or the move failed.
    private fun atomicWrite(path: Path, bytes: ByteArray) {
        val temporary = Files.createTempFile(root, ".pointer-", ".tmp")
        try {
            writeForced(temporary, bytes)
            publish(temporary, path)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    // Unlike verifyKnownDirectory, this accepts a subset of the three files, so a directory that
    // is only partly deleted can still be validated and finished.
    private fun validateCatalogDirectory(directory: Path) {
        check(directory.parent == catalogs && directory.normalize() == directory)
        check(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) && directory.toRealPath() == directory)
        Files.newDirectoryStream(directory).use { children ->
            children.forEach { child ->
                check(child.fileName.toString() in files && child.parent == directory)
                check(Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS) && child.toRealPath() == child)
            }
        }
    }

    // Uses a four-byte length followed by UTF-8 bytes. The length may not exceed the remaining
    // bytes, so an oversized value fails before allocation. newDecoder reports malformed input
    // instead of replacing it.
    private fun DataInputStream.readString(): String {
        val size = readInt()
        check(size in 0..available())
        val encoded = ByteArray(size).also { readFully(it) }
        return try { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(encoded)).toString() } finally { encoded.fill(0) }
    }

    // Uses a different format from the writeUTF calls in encodeForgotten, and readString is its
    // counterpart.
    private fun DataOutputStream.writeString(value: String) {
        val encoded = value.toByteArray(Charsets.UTF_8)
        try { writeInt(encoded.size); write(encoded) } finally { encoded.fill(0) }
    }

    // Zeroes the whole internal buffer, including unused capacity; copies taken through
    // toByteArray are wiped by the callers.
    private class WipingBytes : ByteArrayOutputStream() {
        fun wipe() {
            java.util.Arrays.fill(buf, 0)
            reset()
        }
    }

    // lineage is empty for descriptors stored under descriptorTag.
    private class Descriptor(
        val snapshot: CatalogSnapshot,
        val source: SavedCatalogSource,
        val lineage: String = "",
    )

    private class Forgotten(val names: List<String>, val lineage: String)

    // ready is set at the end of preparePromotion, committed right after the pointer is published,
    // and cleanupPending once a cleanup has been attempted.
    private class Preparation(
        val candidate: SessionCatalog,
        val source: SavedCatalogSource,
        val baseline: CatalogPromotionBaseline,
        val favoriteRevision: Long,
        val currentFavoriteRevision: () -> Long,
        val snapshot: CatalogSnapshot,
        val lineage: String,
        var currentTemporary: Path? = null,
        var previousTemporary: Path? = null,
        var ready: Boolean = false,
        var committed: Boolean = false,
        var cleanupPending: Boolean = false,
    )

    companion object {
        private val processLock = Any()
        /**
         * The exact set of files that every catalog directory must hold.
         */
        private val files = listOf("entries.bin", "offsets.bin", "favorites.bin")
        /**
         * The fixed prefix that readProtected requires at the start of every protected file.
         */
        private val envelope = byteArrayOf('G'.code.toByte(), 'R'.code.toByte(), 'N'.code.toByte(), 'C'.code.toByte(), 1)
        /**
         * The descriptor and forgotten tags are told apart only through contentEquals.
         */
        private val descriptorTag = byteArrayOf('G'.code.toByte(), 'R'.code.toByte(), 'N'.code.toByte(), 'C'.code.toByte(), 'A'.code.toByte(), 'T'.code.toByte(), 1)
        private val forgottenTag = byteArrayOf('G'.code.toByte(), 'R'.code.toByte(), 'N'.code.toByte(), 'C'.code.toByte(), 'A'.code.toByte(), 'T'.code.toByte(), 2)
        private val lineageDescriptorTag = byteArrayOf('G'.code.toByte(), 'R'.code.toByte(), 'N'.code.toByte(), 'C'.code.toByte(), 'A'.code.toByte(), 'T'.code.toByte(), 3)
        /**
         * The plaintext prefix of the revision file, followed by the 32-byte nonce.
         */
        private val favoriteRevisionTag = "GRN-FAVORITE-REVISION-1\u0000".toByteArray(Charsets.US_ASCII)

        /**
         * Works only on Windows, under the absolute LOCALAPPDATA directory, with a DPAPI-backed
         * protector. Any failure, including a missing variable, becomes PersistentCatalogFailure.
         */
        fun forWindowsUser(): PersistentCatalogRepository = try {
            check(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
            val local = System.getenv("LOCALAPPDATA")?.let { Path.of(it) } ?: throw PersistentCatalogFailure()
            check(local.isAbsolute)
            PersistentCatalogRepository(local.resolve("ValviTix/desktop-catalogs"), WindowsUserDpapiProtector())
        } catch (_: Exception) {
            throw PersistentCatalogFailure()
        }
    }
}
