/*
 * Checks ListPinVault over a FileListPinStorage file in a temporary directory, with a clock the
 * tests move by hand. It covers when a list needs its PIN and how its revision counts up. It
 * covers failures counted into a lockout that a second vault reads back from the file, and failing
 * closed when the store cannot be read or written. It also covers remote commands ordered by
 * revision, and the sync report that states each list's PIN record.
 */
package dev.valvitix.core.security

import dev.valvitix.core.util.Hex
import dev.valvitix.desktop.client.FileListPinStorage
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ListPinVaultTest {
    @TempDir
    lateinit var dir: Path
    /**
     * The vaults read this through a lambda on every call, so raising it moves their time without
     * building a new vault.
     */
    private var clock = 1_000L
    private val file get() = dir.resolve("pins.properties")
    /**
     * Lazy, so the TempDir is injected before the storage path is resolved.
     */
    private val vault by lazy { ListPinVault(FileListPinStorage(file)) { clock } }

    /**
     * Builds a command for device d and fails the test by a cast error if parse refuses it; extra
     * supplies the fields that depend on op.
     */
    private fun command(listId: String, revision: Long, op: String, extra: Map<String, Any?> = emptyMap()) =
        (ListPinCommand.parse(mapOf("v" to 1L, "deviceId" to "d", "listId" to listId, "revision" to revision, "op" to op) + extra, "d")
            as ListPinCommand.Parsed.Ok).command

    @Test
    fun `needsPin follows the record and its open option`() {
        assertFalse(vault.needsPin("a", forOpen = false))
        assertTrue(vault.set("a", "2468", requireOnOpen = false))
        assertTrue(vault.needsPin("a", forOpen = false))
        assertFalse(vault.needsPin("a", forOpen = true))
        assertTrue(vault.setRequireOnOpen("a", true))
        assertTrue(vault.needsPin("a", forOpen = true))
        // Each change raises the list's revision: set gives 1, and the option change gives 2.
        assertEquals(2L, vault.revision("a"))
        assertTrue(vault.remove("a"))
        assertFalse(vault.needsPin("a", forOpen = false))
        // After remove there is no record, so the option cannot be set, yet the removal itself
        // counted as revision 3.
        assertFalse(vault.setRequireOnOpen("a", true))
        assertEquals(3L, vault.revision("a"))
    }

    @Test
    fun `verify counts failures down to a stored lockout`() {
        vault.set("a", "2468", requireOnOpen = false)
        assertSame(ListPinVault.Verdict.Granted, vault.verify("a", "2468"))
        // Four wrong tries leave 4, 3, 2 and 1 attempts; the fifth locks.
        for (left in 4 downTo 1) assertEquals(left, assertIs<ListPinVault.Verdict.Wrong>(vault.verify("a", "1357")).attemptsLeft)
        assertSame(ListPinVault.Verdict.Locked, vault.verify("a", "1357"))
        // The lockout is read back from the file by a second vault.
        val other = ListPinVault(FileListPinStorage(file)) { clock }
        // The lock began at 1 000 ms, so at 60 999 it still holds even for the right PIN, and one
        // more millisecond ends it.
        clock += 59_999
        assertSame(ListPinVault.Verdict.Locked, other.verify("a", "2468"))
        clock += 1
        assertSame(ListPinVault.Verdict.Granted, other.verify("a", "2468"))
    }

    @Test
    fun `a lockout that cannot be stored gives no verdict on the pin`() {
        var writable = true
        val files = FileListPinStorage(file)
        // Passes every call to the file but lets put be switched off, so a single write can be
        // made to fail.
        val storage = object : ListPinVault.Storage by files {
            override fun put(key: String, value: String) = writable && files.put(key, value)
        }
        val vault = ListPinVault(storage) { clock }
        vault.set("a", "2468", requireOnOpen = false)
        repeat(4) { vault.verify("a", "1357") }
        writable = false
        // The fifth wrong try would have to store a lockout. Since that write fails, the vault
        // answers Unavailable rather than Locked or Wrong, and the next try with the right PIN is
        // Unavailable too.
        assertSame(ListPinVault.Verdict.Unavailable, vault.verify("a", "1357"))
        assertSame(ListPinVault.Verdict.Unavailable, vault.verify("a", "2468"))
    }

    @Test
    fun `an unreadable store fails closed`() {
        // A directory where the properties file should be makes every read and write of the store
        // fail.
        Files.createDirectories(file)
        // With the store unreadable, each list counts as protected and needing its PIN. verify
        // gives Unavailable, local changes return false, and a remote command reports storage.
        assertTrue(vault.needsPin("a", forOpen = true))
        assertTrue(vault.isProtected("a"))
        assertSame(ListPinVault.Verdict.Unavailable, vault.verify("a", "2468"))
        assertFalse(vault.set("a", "2468", requireOnOpen = false))
        assertFalse(vault.remove("a"))
        assertEquals("storage", vault.applyRemote(command("a", 9, "remove"), known = true))
    }

    @Test
    fun `remote commands apply by revision and the report tells each list`() {
        vault.set("a", "2468", requireOnOpen = false)
        // known = false gives unknown_list. Revision 1, equal to the revision a already holds, is
        // stale. List b has no PIN, so both option and remove give no_pin.
        assertEquals("unknown_list", vault.applyRemote(command("a", 5, "option", mapOf("requireOnOpen" to true)), known = false))
        assertEquals("stale", vault.applyRemote(command("a", 1, "option", mapOf("requireOnOpen" to true)), known = true))
        assertEquals("no_pin", vault.applyRemote(command("b", 1, "option", mapOf("requireOnOpen" to true)), known = true))
        assertEquals("no_pin", vault.applyRemote(command("b", 1, "remove"), known = true))
        val pin = ListPin.create("1357")
        val set = mapOf("algorithm" to "pbkdf2-sha1", "iterations" to 120_000L, "salt" to Hex.encode(pin.salt), "hash" to Hex.encode(pin.hash), "requireOnOpen" to true)
        // The set command carries a salt and hash made elsewhere. Applying it stores them under
        // the command's revision, so PIN 1357 verifies here.
        assertEquals("applied", vault.applyRemote(command("c", 5, "set", set), known = true))
        assertEquals(5L, vault.revision("c"))
        assertTrue(vault.needsPin("c", forOpen = true))
        assertSame(ListPinVault.Verdict.Granted, vault.verify("c", "1357"))

        // The report keeps the order of the ids asked for. A list without a PIN still appears,
        // with revision 0 and no salt.
        val report = vault.syncReport(listOf("a", "b", "c"))
        assertTrue(report.complete)
        val (a, b, c) = report.items
        assertEquals(listOf("a", 1L, true, false), listOf(a.listId, a.revision, a.protected, a.requireOnOpen))
        assertEquals(listOf("b", 0L, false, null), listOf(b.listId, b.revision, b.protected, b.salt))
        assertEquals(listOf(5L, true, Hex.encode(pin.salt), Hex.encode(pin.hash)), listOf(c.revision, c.requireOnOpen, c.salt, c.hash))

        // An unparsable record for b makes needsPin true and verify Unavailable. The report then
        // leaves b out and marks itself incomplete.
        FileListPinStorage(file).put("b", "garbage")
        assertTrue(vault.needsPin("b", forOpen = true))
        assertSame(ListPinVault.Verdict.Unavailable, vault.verify("b", "1357"))
        val partial = vault.syncReport(listOf("a", "b"))
        assertFalse(partial.complete)
        assertEquals(listOf("a"), partial.items.map { it.listId })
    }
}
