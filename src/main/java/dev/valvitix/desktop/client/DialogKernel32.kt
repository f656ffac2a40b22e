/*
 * JNA binding for Win32 calls that read the OS version and the current process id.
 */
package dev.valvitix.desktop.client

import com.sun.jna.win32.StdCallLibrary

internal interface DialogKernel32 : StdCallLibrary {
    fun GetVersionExW(version: DialogOsVersionInfo): Boolean
    fun GetCurrentProcessId(): Int
}
