/*
 * Binds three kernel32 functions through JNA's stdcall mapping so NativeRuntimeScope can add and
 * remove a DLL search directory.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary

internal interface Kernel32Proof : StdCallLibrary {
    fun SetDefaultDllDirectories(flags: Int): Boolean
    fun AddDllDirectory(directory: WString): Pointer?
    fun RemoveDllDirectory(cookie: Pointer): Boolean
}
