/*
 * Keeps a registry of saved catalogue lists in one protected record file under a base directory,
 * where each non-legacy list owns a subdirectory of "lists" named by its id. load, add, update,
 * select and remove all run inside locked, which serializes callers with a shared in-process
 * monitor and a file lock, then read the current state and write a whole new state back. The state
 * carries a revision counter that update and remove compare with the caller's expected value, so a
 * stale edit fails with SavedListChanged. Records are serialized field by field, passed through
 * the protector, prefixed with a fixed header and swapped in by an atomic move, with plaintext
 * buffers zeroed after use.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.cloud.GrnAccount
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
import java.security.SecureRandom
import java.util.Comparator

/**
 * limit is called on every read and its result goes into SavedListState, which decides canAdd;
 * legacySource returning null means there is nothing to adopt.
 */
class SavedListRegistry(
    base: Path,
    private val protector: IdentityProtector,
    private val legacyRoot: Path? = null,
    private val legacySource: (Path) -> SavedCatalogSource? = { null },
    private val limit: () -> Int? = { FREE_LIST_LIMIT },
    private val random: SecureRandom = SecureRandom(),
) {
    companion object {
        const val FREE_LIST_LIMIT = 2
        /**
         * Bounds the list count read back from the file, so a corrupted count cannot drive a huge
         * allocation.
         */
        private const val MAX_LISTS = 64
        /**
         * Largest record file, in bytes, that read accepts.
         */
        private const val MAX_SIZE = 1_048_576L
        /**
         * Accepts "list-legacy" or "list-" plus 24 lowercase hex digits, which is exactly the
         * shape newId produces.
         */
        private val ID_PATTERN = Regex("list-(legacy|[0-9a-f]{24})")
        // File header written before the protected blob, and tag at the start of the decrypted payload.
        private val ENVELOPE = byteArrayOf('G'.code.toByte(), 'R'.code.toByte(), 'N'.code.toByte(), 'L'.code.toByte(), 1)
        private val PAYLOAD = "GRN-SAVED-LISTS-1\u0000".toByteArray(Charsets.US_ASCII)
        /**
         * Lives in the companion, so every registry in the JVM shares it; it keeps two threads
         * from locking the same file through separate channels, which FileChannel.lock rejects
         * with OverlappingFileLockException.
         */
        private val processLock = Any()

        /**
         * Fails unless running on Windows with an absolute LOCALAPPDATA.
         */
        fun windowsUserBase(): Path {
            check(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
            val local = System.getenv("LOCALAPPDATA")
                ?.let(Path::of)
                ?: throw SavedListRegistryFailure()
            check(local.isAbsolute)
            return local.resolve("ValviTix")
        }

        /**
         * Any exception during wiring, including a non-Windows host, becomes
         * SavedListRegistryFailure.
         */
        fun forWindowsUser(): SavedListRegistry = try {
            val grn = windowsUserBase()
            val protector = WindowsUserDpapiProtector()
            SavedListRegistry(
            grn.resolve("desktop-lists"),
            protector,
            grn.resolve("desktop-catalogs"),
            { root ->
                val current = root.resolve("current.dpapi")
                // A legacy catalogue is offered for adoption only when its current.dpapi exists,
                // checked without following links.
                if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                    PersistentCatalogRepository(root, protector).capturePromotionBaseline().source
                } else {
                    null
                }
            },
            { GrnAccount.savedListLimit() },
        )
        } catch (_: Exception) {
            throw SavedListRegistryFailure()
        }

        fun forgetCatalogue(repository: PersistentCatalogRepository): Boolean {
            val baseline = repository.capturePromotionBaseline()
            // With no source in the baseline there is nothing to forget, so only cleanup runs;
            // otherwise cleanup runs only after forgetCurrent succeeds.
            if (baseline.source == null) return repository.cleanupForgotten()
            if (!repository.forgetCurrent(baseline) { true }) return false
            return repository.cleanupForgotten()
        }

        fun repositoryFor(record: SavedListRecord): PersistentCatalogRepository =
            PersistentCatalogRepository(record.repositoryRoot, WindowsUserDpapiProtector())
    }

    // Normalized once so the real-path check in locked and the parent check in
    // deleteOwnedDirectory compare paths in the same form.
    private val base: Path = base.toAbsolutePath().normalize()
    private val listsDirectory: Path = this.base.resolve("lists")
    private val record: Path = this.base.resolve("lists.dpapi")
    private val lockFile: Path = this.base.resolve("lists.lock")

    fun load(): SavedListState = locked { readOrAdopt() }

    fun add(name: String, source: SavedCatalogSource): SavedListRecord = locked {
        val current = readOrAdopt()
        // The limit is checked before an id is drawn or anything is written.
        if (!current.canAdd) throw SavedListLimitReached()
        val id = newId()
        // A blank name becomes a numbered default, e.g. with two lists it is "Lista 3"; a name
        // longer than 80 characters throws IllegalArgumentException, which locked passes through
        // unchanged.
        val cleanName = name.trim().ifEmpty { "Lista ${current.lists.size + 1}" }.requireValidName()
        val created = SavedListRecord(
            id = id,
            name = cleanName,
            source = source,
            repositoryRoot = listsDirectory.resolve(id),
            legacy = false,
        )
        // The first list added while nothing is selected becomes the selection.
        write(
            current.copy(
                lists = current.lists + created,
                selectedId = current.selectedId ?: id,
                revision = current.revision + 1,
            ),
        )
        created
    }

    fun update(id: String, expectedRevision: Long, name: String, source: SavedCatalogSource): SavedListRecord = locked {
        val current = readOrAdopt()
        if (current.revision != expectedRevision) throw SavedListChanged()
        val old = current.lists.firstOrNull { it.id == id } ?: throw SavedListChanged()
        // For a "file" source only the name may change; any differing source counts as a conflict.
        if (old.source.kind == "file" && source != old.source) throw SavedListChanged()
        val updated = old.copy(name = name.trim().requireValidName(), source = source)
        write(
            current.copy(
                lists = current.lists.map { if (it.id == id) updated else it },
                revision = current.revision + 1,
            ),
        )
        updated
    }

    fun select(id: String): SavedListState = locked {
        val current = readOrAdopt()
        if (current.lists.none { it.id == id }) throw SavedListChanged()
        // Reselecting the current list returns the state without a write or a revision bump.
        if (current.selectedId == id) current else current.copy(selectedId = id, revision = current.revision + 1).also(::write)
    }

    fun remove(id: String, expectedRevision: Long): SavedListState = locked {
        val current = readOrAdopt()
        if (current.revision != expectedRevision) throw SavedListChanged()
        val removed = current.lists.firstOrNull { it.id == id } ?: throw SavedListChanged()
        val lists = current.lists - removed
        // Removing the selected list moves the selection to the first remaining list, or to null
        // when none remain; the list's directory is left for deleteOwnedDirectory.
        val selected = if (current.selectedId == id) lists.firstOrNull()?.id else current.selectedId
        current.copy(lists = lists, selectedId = selected, revision = current.revision + 1).also(::write)
    }

    // Runs outside locked. A legacy list returns true without touching disk, and a root that does
    // not sit directly in listsDirectory under a valid id name returns false.
    fun deleteOwnedDirectory(target: SavedListRecord): Boolean {
        if (target.legacy) return true
        val root = target.repositoryRoot.toAbsolutePath().normalize()
        if (root.parent != listsDirectory || !ID_PATTERN.matches(root.fileName.toString())) return false
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return true
        return try {
            // Reverse order deletes children before their parents; a symbolic link aborts with
            // false, possibly after some entries are already gone.
            Files.walk(root).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach {
                    check(!Files.isSymbolicLink(it))
                    Files.deleteIfExists(it)
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun String.requireValidName(): String {
        // A name must have 1 to 80 characters and no ISO control characters; anything else throws
        // IllegalArgumentException.
        require(isNotEmpty() && length <= 80 && none(Char::isISOControl))
        return this
    }

    private fun newId(): String {
        val raw = ByteArray(12).also(random::nextBytes)
        // The mask keeps negative bytes at two hex digits, so 12 bytes always give 24 characters.
        return "list-" + raw.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun readOrAdopt(): SavedListState {
        // An existing record always wins; adoption happens only when no record exists, and read
        // then rejects anything that is not a regular file.
        if (Files.exists(record, LinkOption.NOFOLLOW_LINKS)) return read()
        val adopted = legacyRoot?.let { root ->
            legacySource(root)?.let { source ->
                SavedListRecord("list-legacy", "Lista 1", source, root.toAbsolutePath().normalize(), legacy = true)
            }
        }
        val state = SavedListState(
            lists = listOfNotNull(adopted),
            selectedId = adopted?.id,
            revision = 1,
            limit = limit(),
        )
        // The first state is persisted at revision 1, so later calls read it instead of adopting
        // again.
        write(state)
        return state
    }

    private fun read(): SavedListState {
        check(Files.isRegularFile(record, LinkOption.NOFOLLOW_LINKS))
        val size = Files.size(record)
        // Size is checked before reading: at least the header plus one byte and at most MAX_SIZE.
        check(size in (ENVELOPE.size + 1L)..MAX_SIZE)
        val stored = Files.readAllBytes(record)
        val secret = try {
            check(stored.copyOfRange(0, ENVELOPE.size).contentEquals(ENVELOPE))
            val cipher = stored.copyOfRange(ENVELOPE.size, stored.size)
            try {
                protector.unprotect(cipher)
            } finally {
                cipher.fill(0)
            }
        } finally {
            stored.fill(0)
        }
        try {
            DataInputStream(ByteArrayInputStream(secret)).use { input ->
                val magic = ByteArray(PAYLOAD.size)
                input.readFully(magic)
                check(magic.contentEquals(PAYLOAD))
                val revision = input.readLong()
                // An empty string stands for no selection, matching what write stores.
                val selected = input.readUTF().ifEmpty { null }
                val count = input.readInt()
                check(count in 0..MAX_LISTS)
                val lists = List(count) {
                    val id = input.readUTF()
                    check(ID_PATTERN.matches(id))
                    val name = input.readUTF().requireValidName()
                    val legacy = input.readBoolean()
                    val root = Path.of(input.readUTF()).toAbsolutePath().normalize()
                    val source = SavedCatalogSource(
                        kind = input.readUTF(),
                        address = input.readUTF(),
                        username = input.readUTF(),
                        password = input.readUTF(),
                        privateFile = input.readUTF(),
                    )
                    // Stored roots must match what this registry would derive: legacyRoot for the
                    // legacy entry, listsDirectory/id for the others; a mismatch rejects the whole
                    // file.
                    if (legacy) check(legacyRoot != null && root == legacyRoot.toAbsolutePath().normalize())
                    else check(root == listsDirectory.resolve(id))
                    SavedListRecord(id, name, source, root, legacy)
                }
                // Duplicate ids, or trailing bytes after the last list, reject the file.
                check(lists.map(SavedListRecord::id).toSet().size == lists.size)
                check(input.read() == -1)
                // A selected id that no longer matches any list is dropped to null; limit is
                // not stored and comes from limit() on every read.
                val state = SavedListState(lists, selected?.takeIf { found -> lists.any { it.id == found } }, revision, limit())
                return state
            }
        } finally {
            secret.fill(0)
        }
    }

    private fun write(state: SavedListState) {
        // Subclassed to reach the protected buf so the serialized plaintext can be zeroed.
        val buffer = object : ByteArrayOutputStream() {
            fun wipe() {
                buf.fill(0)
                reset()
            }
        }
        try {
            // Field order here must match read exactly, since the format has no field tags.
            DataOutputStream(buffer).use { output ->
                output.write(PAYLOAD)
                output.writeLong(state.revision)
                output.writeUTF(state.selectedId ?: "")
                output.writeInt(state.lists.size)
                state.lists.forEach { saved ->
                    output.writeUTF(saved.id)
                    output.writeUTF(saved.name)
                    output.writeBoolean(saved.legacy)
                    output.writeUTF(saved.repositoryRoot.toString())
                    saved.source.run { output.writeUTF(kind); output.writeUTF(address); output.writeUTF(username); output.writeUTF(password); output.writeUTF(privateFile) }
                }
            }
            val secret = buffer.toByteArray()
            val cipher = try {
                protector.protect(secret)
            } finally {
                secret.fill(0)
            }
            // The ciphertext is zeroed once copied into the envelope, and the envelope is zeroed
            // in the finally.
            val envelope = ENVELOPE + cipher
            cipher.fill(0)
            // The temp file is created in base so the move stays on one file store and can be
            // atomic; force(true) makes the bytes durable before the rename.
            val temp = Files.createTempFile(base, ".lists-", ".tmp")
            try {
                FileChannel.open(temp, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
                    val buffer = ByteBuffer.wrap(envelope)
                    while (buffer.hasRemaining()) channel.write(buffer)
                    channel.force(true)
                }
                Files.move(temp, record, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } finally {
                envelope.fill(0)
                // After a successful move this finds nothing; after a failure it removes the
                // partial temp file.
                Files.deleteIfExists(temp)
            }
        } finally {
            buffer.wipe()
        }
    }

    // Order matters: the monitor comes first, then base must be a real directory with no links in
    // its path and the lock file must not be a symlink, and only then is the exclusive file lock
    // taken around action.
    private fun <T> locked(action: () -> T): T = try {
        synchronized(processLock) {
            Files.createDirectories(base)
            check(Files.isDirectory(base, LinkOption.NOFOLLOW_LINKS) && base.toRealPath() == base)
            check(!Files.isSymbolicLink(lockFile))
            FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { locked ->
                locked.lock().use { action() }
            }
        }
    } catch (expected: SavedListLimitReached) {
        throw expected
    } catch (expected: SavedListChanged) {
        throw expected
    } catch (expected: IllegalArgumentException) {
        throw expected
    } catch (_: Exception) {
        throw SavedListRegistryFailure()
    } catch (_: LinkageError) {
        throw SavedListRegistryFailure()
    }
}
