package dev.valvitix.desktop.client

import kotlin.test.Test
import kotlin.test.assertEquals

class I18nTest {
    /** start(true) holds for the whole JVM, so the Spanish checks come first in this one test. */
    @Test
    fun `Spanish returns the key and English looks it up in the bundled table`() {
        assertEquals("Compartida con {} de {} dispositivos.", I18n.tr("Compartida con {} de {} dispositivos."))

        I18n.start(true)

        assertEquals("Shared with {} of {} devices.", I18n.tr("Compartida con {} de {} dispositivos."))
        assertEquals("Texto sin traducción", I18n.tr("Texto sin traducción"))
    }
}
