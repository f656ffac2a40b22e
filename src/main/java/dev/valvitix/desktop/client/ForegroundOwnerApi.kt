/*
 * JNA binding for Win32 calls returning the foreground window and a window's ancestor.
 */
package dev.valvitix.desktop.client

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

interface ForegroundOwnerApi : StdCallLibrary {
    fun GetForegroundWindow(): Pointer?
    fun GetAncestor(window: Pointer, flags: Int): Pointer?
}
