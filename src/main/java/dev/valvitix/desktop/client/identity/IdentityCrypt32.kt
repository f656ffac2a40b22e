/*
 * Declares JNA bindings for the two DPAPI calls used by WindowsUserDpapiProtector; each reads an
 * input blob and fills an output blob whose buffer the caller must later release with LocalFree.
 */
package dev.valvitix.desktop.client.identity

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary

interface IdentityCrypt32 : StdCallLibrary {
    fun CryptProtectData(
        input: IdentityDataBlob,
        description: WString?,
        entropy: IdentityDataBlob?,
        reserved: Pointer?,
        prompt: Pointer?,
        flags: Int,
        output: IdentityDataBlob,
    ): Boolean

    fun CryptUnprotectData(
        input: IdentityDataBlob,
        description: Pointer?,
        entropy: IdentityDataBlob?,
        reserved: Pointer?,
        prompt: Pointer?,
        flags: Int,
        output: IdentityDataBlob,
    ): Boolean
}
