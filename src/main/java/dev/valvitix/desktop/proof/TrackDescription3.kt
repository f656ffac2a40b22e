/*
 * JNA mapping of a native list node: an int id, a name pointer and a next pointer, in that order.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("id", "name", "next")
internal class TrackDescription3 : Structure {
    constructor(pointer: Pointer? = null) : super(pointer)

    @JvmField var id: Int = 0
    @JvmField var name: Pointer? = null
    @JvmField var next: Pointer? = null
}
