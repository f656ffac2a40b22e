/*
 * JNA stdcall binding for the user32 window-long pointer getter and setter.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal interface User32Proof : StdCallLibrary {
    fun SetWindowLongPtrW(window: Pointer, index: Int, value: Long): Long
    fun GetWindowLongPtrW(window: Pointer, index: Int): Long
}
