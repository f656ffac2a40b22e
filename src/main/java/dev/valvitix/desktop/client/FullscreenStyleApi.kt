/*
 * JNA binding for Win32 calls that read and replace a window's long values, such as its style, and
 * reposition or resize it.
 */
package dev.valvitix.desktop.client

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

interface FullscreenStyleApi : StdCallLibrary {
    fun GetWindowLongPtrW(window: Pointer, index: Int): Long
    fun SetWindowLongPtrW(window: Pointer, index: Int, value: Long): Long
    fun SetWindowPos(
        window: Pointer,
        insertAfter: Pointer?,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        flags: Int,
    ): Boolean
}
