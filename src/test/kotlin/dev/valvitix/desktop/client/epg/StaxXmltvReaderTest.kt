/*
 * Tests StaxXmltvReader by passing XMLTV text through XmltvEvents and collecting each programme it
 * delivers. The parse helper also checks that the returned count equals the number delivered. The
 * cases cover offset handling, dropping programmes without a stop, skipping channel elements, and
 * refusing a DOCTYPE with InvalidXmltv.
 */
package dev.valvitix.desktop.client.epg

import dev.valvitix.core.epg.InvalidXmltv
import dev.valvitix.core.epg.Programme
import dev.valvitix.core.epg.XmltvEvents
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class StaxXmltvReaderTest {
    /**
     * use closes the reader even when parsing throws, which the DOCTYPE test relies on.
     */
    private fun parse(xml: String): List<Programme> = mutableListOf<Programme>().also { out ->
        StaxXmltvReader.open(xml.byteInputStream()).use { reader ->
            val count = XmltvEvents().parse(reader) { out += it }
            assertEquals(out.size.toLong(), count)
        }
    }

    private fun at(text: String) = Instant.parse(text).toEpochMilli()

    @Test
    fun `programmes are read with their offsets and incomplete ones dropped`() {
        val programmes = parse(
            """<?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <channel id="c1"><display-name>Uno</display-name></channel>
              <programme channel="c1" start="20240101120000 +0100" stop="20240101130000 +0100"><title>Noticias</title><desc>Resumen</desc></programme>
              <programme channel="c1" start="20240101130000 +0100"><title>Sin final</title></programme>
              <programme channel="c1" start="20240101140000 UTC" stop="20240101150000 -0030"><title>Cine</title></programme>
            </tv>""",
        )
        // 12:00 at +0100 becomes 11:00Z. The UTC suffix counts as a zero offset, and 15:00 at
        // -0030 becomes 15:30Z. Cine has no desc element, so it is built without a description.
        assertEquals(
            listOf(
                Programme("c1", at("2024-01-01T11:00:00Z"), at("2024-01-01T12:00:00Z"), "Noticias", "Resumen"),
                Programme("c1", at("2024-01-01T14:00:00Z"), at("2024-01-01T15:30:00Z"), "Cine"),
            ),
            programmes,
        )
    }

    @Test
    fun `a doctype is refused`() {
        assertFailsWith<InvalidXmltv> {
            // Every other part of this document is valid, so the failure can come only from the
            // DOCTYPE declaration.
            parse("""<?xml version="1.0"?><!DOCTYPE tv SYSTEM "xmltv.dtd"><tv><programme channel="c1" start="20240101120000" stop="20240101130000"><title>T</title></programme></tv>""")
        }
    }
}
