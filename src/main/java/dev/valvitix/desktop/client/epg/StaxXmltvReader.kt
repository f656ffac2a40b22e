/*
 * Adapts a StAX XMLStreamReader to XmltvEventReader, mapping event types to XmltvEvent values and
 * capping attribute and text lengths. The open functions build it from a factory with DTDs,
 * external entities and coalescing turned off. Parsing and construction failures other than
 * CancellationException all surface as InvalidXmltv.
 */
package dev.valvitix.desktop.client.epg

import dev.valvitix.core.epg.InvalidXmltv
import dev.valvitix.core.epg.XmltvEvent
import dev.valvitix.core.epg.XmltvEventReader
import java.io.InputStream
import java.io.Reader
import java.util.concurrent.CancellationException
import javax.xml.XMLConstants
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamReader

class StaxXmltvReader private constructor(
    private val reader: XMLStreamReader,
) : XmltvEventReader, AutoCloseable {
    override val event: XmltvEvent
        get() = when (reader.eventType) {
            XMLStreamConstants.START_ELEMENT -> XmltvEvent.START
            XMLStreamConstants.END_ELEMENT -> XmltvEvent.END
            // Whitespace and CDATA sections are reported as plain TEXT, so callers cannot tell
            // them apart.
            XMLStreamConstants.CHARACTERS, XMLStreamConstants.SPACE, XMLStreamConstants.CDATA -> XmltvEvent.TEXT
            XMLStreamConstants.END_DOCUMENT -> XmltvEvent.EOF
            XMLStreamConstants.ENTITY_REFERENCE -> XmltvEvent.ENTITY
            XMLStreamConstants.DTD -> XmltvEvent.DTD
            else -> XmltvEvent.OTHER
        }

    override val name: String get() = reader.localName

    override fun attribute(name: String, maxLength: Int): String? = safe {
        // A missing attribute gives null, and a 300-char value with maxLength 256 fails as
        // InvalidXmltv.
        reader.getAttributeValue(null, name)?.also { if (it.length > maxLength) throw InvalidXmltv() }
    }

    override fun text(maxLength: Int): String = safe {
        // With coalescing off, a long text may arrive as several events, and this limit applies to
        // each event separately.
        if (reader.textLength > maxLength) throw InvalidXmltv()
        // textCharacters may be a shared buffer, so only the slice from textStart of textLength
        // chars is copied.
        String(reader.textCharacters, reader.textStart, reader.textLength)
    }

    override fun next() { safe { reader.next() } }

    override fun close() {
        safe { reader.close() }
    }

    private fun <T> safe(action: () -> T): T {
        // CancellationException is caught first because it is itself an Exception and would
        // otherwise become InvalidXmltv.
        try {
            return action()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            throw InvalidXmltv()
        }
    }

    companion object {
        private fun factory(): XMLInputFactory = XMLInputFactory.newDefaultFactory().apply {
            // Each property is set and then read back, so an implementation that ignores a setting
            // makes the factory fail instead of parsing with it enabled.
            for (property in listOf(
                XMLInputFactory.SUPPORT_DTD,
                XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                XMLInputFactory.IS_COALESCING,
            )) {
                setProperty(property, false)
                if (getProperty(property) != false) throw InvalidXmltv()
            }
            setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "")
            // Any entity resolution that still reaches the resolver fails, and the surrounding
            // wrappers turn that into InvalidXmltv.
            setXMLResolver { _, _, _, _ -> throw XMLStreamException("External entity rejected") }
        }

        fun open(input: InputStream, encoding: String? = null): StaxXmltvReader = create {
            val factory = factory()
            if (encoding == null) factory.createXMLStreamReader(input) else factory.createXMLStreamReader(input, encoding)
        }

        fun open(input: Reader): StaxXmltvReader = create { factory().createXMLStreamReader(input) }

        private fun create(open: () -> XMLStreamReader): StaxXmltvReader =
            try {
                StaxXmltvReader(open())
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                throw InvalidXmltv()
            }
    }
}
