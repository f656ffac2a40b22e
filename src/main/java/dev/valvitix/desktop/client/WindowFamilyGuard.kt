/*
 * Tells whether the current Windows foreground window shares its root owner with the given AWT
 * window, using user32 through JNA.
 */
package dev.valvitix.desktop.client

import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Window

internal object WindowFamilyGuard {
    private const val GA_ROOTOWNER = 3

    fun isOwnedForeground(owner: Window): Boolean {
        return try {
            if (!owner.isDisplayable) return false
            // Any exception or linkage error during loading or the native calls, such as on
            // another platform, makes the result false.
            val user = Native.load("user32", ForegroundOwnerApi::class.java)
            val foreground = user.GetForegroundWindow() ?: return false
            val ownerPointer = Native.getWindowPointer(owner)
            // A zero owner handle gives false; otherwise the foreground's GA_ROOTOWNER ancestor
            // must equal that handle.
            Pointer.nativeValue(ownerPointer) != 0L &&
                Pointer.nativeValue(user.GetAncestor(foreground, GA_ROOTOWNER)) == Pointer.nativeValue(ownerPointer)
        } catch (_: Exception) {
            false
        } catch (_: LinkageError) {
            false
        }
    }
}
