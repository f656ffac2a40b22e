/*
 * JNA binding for Win32 calls that find a window's owning process and its ancestor, and set or
 * read its display affinity.
 */
package dev.valvitix.desktop.client

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

internal interface DialogUser32 : StdCallLibrary {
    fun GetWindowThreadProcessId(window: Pointer, process: IntByReference): Int
    fun GetAncestor(window: Pointer, flags: Int): Pointer?
    fun SetWindowDisplayAffinity(window: Pointer, affinity: Int): Boolean
    fun GetWindowDisplayAffinity(window: Pointer, affinity: IntByReference): Boolean
}
