/*
 * Checks ChannelOrdering.move on five entries where h1 and h2 are hidden. A visible row moves only
 * among visible rows, and hidden rows keep their indexes.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.ChannelOrdering.Move
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class ChannelOrderingTest {
    private val entries = listOf("a" to true, "h1" to false, "b" to true, "h2" to false, "c" to true)
        .map { (key, visible) -> OrderEntry(key, key, "", visible) }

    private fun move(key: String, op: Move) = ChannelOrdering.move(entries, key, op) { it.visible }

    @Test
    fun `moves happen among shown rows and hidden rows keep their places`() {
        // c to FIRST: the visible order a, b, c becomes c, a, b and refills slots 0, 2 and 4,
        // leaving h1 and h2 at 1 and 3.
        assertEquals(listOf("c", "h1", "a", "h2", "b"), move("c", Move.FIRST).map { it.key })
        assertEquals(listOf("b", "h1", "c", "h2", "a"), move("a", Move.LAST).map { it.key })
        assertEquals(listOf("b", "h1", "a", "h2", "c"), move("a", Move.DOWN).map { it.key })
        assertEquals(listOf("a", "h1", "c", "h2", "b"), move("c", Move.UP).map { it.key })
    }

    @Test
    fun `nothing moving returns the same list`() {
        for ((key, op) in listOf("a" to Move.UP, "a" to Move.FIRST, "c" to Move.DOWN, "c" to Move.LAST, "h1" to Move.DOWN, "zz" to Move.UP)) {
            // Any move that changes nothing must return the very same list instance: a move
            // already at an edge, a hidden key or an unknown key.
            assertSame(entries, move(key, op), "$key $op")
        }
    }
}
