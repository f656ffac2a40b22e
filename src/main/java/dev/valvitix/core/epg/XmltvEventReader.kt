/*
 * A pull cursor over XMLTV: read the current event and its data, then call next.
 */
package dev.valvitix.core.epg

interface XmltvEventReader {
    val event: XmltvEvent
    val name: String
    fun attribute(name: String, maxLength: Int): String?
    fun text(maxLength: Int): String
    fun next()
}
