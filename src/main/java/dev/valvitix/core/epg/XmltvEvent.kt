/*
 * Lists the kinds of event an XMLTV reader reports, ending with EOF.
 */
package dev.valvitix.core.epg

enum class XmltvEvent { START, END, TEXT, DTD, ENTITY, OTHER, EOF }
