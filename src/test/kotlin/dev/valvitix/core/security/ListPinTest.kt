/*
 * Checks ListPin, a PIN record with a failure counter and a lockout, and ListPinCommand.parse,
 * which reads a remote set command from a map. Verification takes the record, the PIN and a time
 * in milliseconds. It returns an outcome that carries the updated record for the caller to store.
 */
package dev.valvitix.core.security

import dev.valvitix.core.util.Hex
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame

class ListPinTest {
    @Test
    fun `a pin verifies and five failures lock for a minute`() {
        // Only digits are accepted, so a letter in the PIN throws.
        assertFailsWith<IllegalArgumentException> { ListPin.create("12a4") }
        var record = ListPin.create("2468", requireOnOpen = true)
        assertEquals(0, assertIs<ListPin.Outcome.Accepted>(ListPin.verify(record, "2468", 0)).record.failedAttempts)
        for (left in 4 downTo 1) {
            val rejected = assertIs<ListPin.Outcome.Rejected>(ListPin.verify(record, "1357", 1_000))
            assertEquals(left, rejected.attemptsLeft)
            record = rejected.record
        }
        // The fifth wrong try at 1 000 ms locks until 61 000, one minute later.
        val locked = assertIs<ListPin.Outcome.Locked>(ListPin.verify(record, "1357", 1_000))
        assertEquals(61_000, locked.retryAtMillis)
        record = locked.record!!
        // While locked even the right PIN is refused and nothing is to be stored.
        assertNull(assertIs<ListPin.Outcome.Locked>(ListPin.verify(record, "2468", 60_999)).record)
        // At exactly retryAtMillis the lock has ended and the right PIN is accepted.
        assertIs<ListPin.Outcome.Accepted>(ListPin.verify(record, "2468", 61_000))
    }

    @Test
    fun `parse accepts a well formed set command and refuses bad ones`() {
        val pin = ListPin.create("2468")
        val good = mapOf(
            "v" to 1L, "deviceId" to "DEV-1", "listId" to "list.1", "revision" to 3L, "op" to "set",
            "algorithm" to "pbkdf2-sha1", "iterations" to 120_000L,
            "salt" to Hex.encode(pin.salt), "hash" to Hex.encode(pin.hash), "requireOnOpen" to true,
        )
        // The map names DEV-1 while the local device is dev-1, and parse still succeeds, so the
        // device comparison ignores case.
        val command = assertIs<ListPinCommand.Parsed.Ok>(ListPinCommand.parse(good, "dev-1")).command
        assertEquals(listOf("list.1", 3L, ListPinCommand.Op.SET, true), listOf(command.listId, command.revision, command.op, command.requireOnOpen))
        // Each bad map changes one field: another device, the salt in uppercase hex, or a revision
        // that is not whole. All of them give the shared Invalid object.
        for (bad in listOf(good + ("deviceId" to "DEV-2"), good + ("salt" to Hex.encode(pin.salt).uppercase()), good + ("revision" to 2.5))) {
            assertSame(ListPinCommand.Parsed.Invalid, ListPinCommand.parse(bad, "dev-1"))
        }
    }
}
