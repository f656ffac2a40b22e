/*
 * Maps the native data blob that DPAPI reads and fills: a byte count, then a data pointer, in that
 * order.
 */
package dev.valvitix.desktop.client.identity

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("cbData", "pbData")
class IdentityDataBlob : Structure() {
    @JvmField var cbData = 0
    @JvmField var pbData: Pointer? = null
}
