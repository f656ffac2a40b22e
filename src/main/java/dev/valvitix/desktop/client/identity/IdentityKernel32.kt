/*
 * Binds LocalFree, which releases the output buffer that DPAPI allocates.
 */
package dev.valvitix.desktop.client.identity

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

interface IdentityKernel32 : StdCallLibrary {
    fun LocalFree(memory: Pointer): Pointer?
}
