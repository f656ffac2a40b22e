/*
 * Checks PlaylistEntry.identity. It is a 64-digit lowercase hex key that changes with scope, kind
 * or external id but not with name, group, icon or URL while an external id is present.
 */
package dev.valvitix.core.sources

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class PlaylistEntryTest {
    @Test
    fun `identity is hex of scope, kind and external id, not of labels`() {
        val entry = PlaylistEntry("Uno", "Noticias", "http://host/1", externalId = "42", icon = "http://img/1", scope = "list-a")
        val id = entry.identity()
        assertTrue(id.matches(Regex("[0-9a-f]{64}")))
        assertEquals(id, entry.copy(name = "Otro", group = "Cine", icon = "", url = "http://host/2").identity())
        // Changing any one of the three keyed fields alone yields a different identity.
        listOf(entry.copy(scope = "list-b"), entry.copy(kind = "movie"), entry.copy(externalId = "43")).forEach {
            assertNotEquals(id, it.identity())
        }
        // Without an external id the URL keys the entry.
        val unnamed = entry.copy(externalId = " ")
        assertNotEquals(unnamed.identity(), unnamed.copy(url = "http://host/2").identity())
    }
}
