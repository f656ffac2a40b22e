/*
 * Checks AdultContent.isAdultEntry. The entry's adult flag marks it whatever its group; without
 * the flag the group title decides, where the listed markers match and near misses such as
 * Adulthood, Sports 180 and Xxxl do not.
 */
package dev.valvitix.core.security

import dev.valvitix.core.sources.PlaylistEntry
import kotlin.test.Test
import kotlin.test.assertEquals

class AdultContentTest {
    @Test
    fun `adult entries are told by flag or by group`() {
        fun adult(group: String, flag: Boolean = false) = AdultContent.isAdultEntry(PlaylistEntry("x", group, "http://h/1", adult = flag))
        assertEquals(true, adult("Cine", flag = true))
        listOf("XXX Noche", "18+ Movies", "Adultos", "+18", "Porno").forEach { assertEquals(true, adult(it), it) }
        listOf("Cine", "Adulthood", "Sports 180", "Xxxl").forEach { assertEquals(false, adult(it), it) }
    }
}
