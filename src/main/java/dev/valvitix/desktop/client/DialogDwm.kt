/*
 * JNA binding for the DWM call that reports whether composition is enabled.
 */
package dev.valvitix.desktop.client

import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

internal interface DialogDwm : StdCallLibrary {
    fun DwmIsCompositionEnabled(enabled: IntByReference): Int
}
