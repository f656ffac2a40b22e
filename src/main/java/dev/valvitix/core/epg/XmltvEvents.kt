/*
 * Walks an XMLTV event stream once and passes each complete, valid programme to emit, then returns
 * how many it emitted. For each programme it keeps the channel, start and stop times, title and
 * description in local variables. It throws InvalidXmltv on nested programmes, on elements opened
 * inside a title or desc, on DTD or entity events, on oversized text and on elements still open at
 * end of stream. The reader's current event is handled before next() is called, so the reader must
 * already be on its first event. date turns the start and stop attributes into epoch milliseconds.
 */
package dev.valvitix.core.epg

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class XmltvEvents {
    fun parse(
        reader: XmltvEventReader,
        checkCancelled: () -> Unit = {},
        emit: (Programme) -> Unit,
    ): Long {
        var count = 0L
        var channelKey = ""
        var startMs: Long? = null
        var stopMs: Long? = null
        var title = ""
        var description = ""
        var inProgramme = false
        var textField: String? = null
        var text = StringBuilder()
        while (reader.event != XmltvEvent.EOF) {
            // Runs once per event, so a caller can stop a long parse by throwing from this
            // callback; the default does nothing.
            checkCancelled()
            when (reader.event) {
                XmltvEvent.START -> {
                    if (textField != null) throw InvalidXmltv()
                    when (reader.name) {
                        "programme" -> {
                            if (inProgramme) throw InvalidXmltv()
                            inProgramme = true
                            // A missing channel becomes empty, which stops title and desc capture
                            // and prevents the programme from being emitted.
                            channelKey = reader.attribute("channel", 1024).orEmpty()
                            startMs = date(reader.attribute("start", 32))
                            stopMs = date(reader.attribute("stop", 32))
                            title = ""
                            description = ""
                        }
                        "title", "desc" -> if (inProgramme && channelKey.isNotBlank()) {
                            // textField names the element being read; text events outside title or
                            // desc are ignored.
                            textField = reader.name
                            text = StringBuilder()
                        }
                    }
                }
                XmltvEvent.TEXT -> if (textField != null) {
                    val limit = if (textField == "title") {
                        2048
                    } else {
                        32768
                    }
                    // reader.text gets the remaining allowance. For example, with 2000 title
                    // characters already read it is passed 48, and the check below fails if the
                    // total still goes over.
                    text.append(reader.text(limit - text.length))
                    if (text.length > limit) throw InvalidXmltv()
                }
                XmltvEvent.END -> {
                    if (textField != null && reader.name == textField) {
                        if (textField == "title") title = text.toString() else description = text.toString()
                        textField = null
                        text = StringBuilder()
                    }
                    // The state is reset whether or not the programme qualified, so an incomplete
                    // programme is dropped without failing the parse.
                    if (reader.name == "programme") {
                        if (
                            inProgramme &&
                            channelKey.isNotBlank() &&
                            startMs != null &&
                            stopMs != null &&
                            stopMs > startMs &&
                            title.isNotBlank()
                        ) {
                            emit(Programme(channelKey, startMs, stopMs, title, description))
                            // addExact throws ArithmeticException on overflow instead of wrapping
                            // the count.
                            count = Math.addExact(count, 1L)
                        }
                        inProgramme = false
                        channelKey = ""
                    }
                }
                XmltvEvent.DTD, XmltvEvent.ENTITY -> throw InvalidXmltv()
                else -> Unit
            }
            reader.next()
        }
        // The stream ended while a programme or text element was still open.
        if (inProgramme || textField != null) throw InvalidXmltv()
        return count
    }

    /**
     * Accepts 14 digits optionally followed by an offset, UTC or GMT, with no offset meaning UTC;
     * "+0100" gives an instant one hour earlier than the same digits read as UTC. Any mismatch or
     * parse failure returns null.
     */
    fun date(value: String?): Long? {
        if (value == null) return null
        val match = Regex("""([0-9]{14})(?:\s+([+-][0-9]{4}|UTC|GMT))?""").matchEntire(value.trim())
            ?: return null
        val offset = match.groupValues[2].ifBlank { "+0000" }.let {
            if (it == "UTC" || it == "GMT") "+0000" else it
        }
        return runCatching {
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply {
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over.
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse("${match.groupValues[1]} $offset")?.time
        }.getOrNull()
    }
}
