/*
 * Returns the native window handle of a heavyweight AWT canvas and makes sure that window has the
 * child-clipping style set. The style is read through user32 and written back only when the bit is
 * missing. Any failure to get the handle or to read or change the style throws ProofFailure with
 * ProofError.WINDOW.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Native
import com.sun.jna.Pointer

import java.awt.Canvas

object VideoHandle {
    fun prepare(canvas: Canvas): Pointer {
        // A canvas that is not displayable or is lightweight has no native window of its own, so
        // there is no handle to fetch.
        if (!canvas.isDisplayable || canvas.isLightweight) throw ProofFailure(ProofError.WINDOW)
        val handle = Native.getComponentPointer(canvas)
        if (Pointer.nativeValue(handle) == 0L) throw ProofFailure(ProofError.WINDOW)
        val user32 = Native.load("user32", User32Proof::class.java)
        // The last error is cleared first because zero is also a legal style value; only zero
        // together with a nonzero last error counts as a failure.
        Native.setLastError(0)
        // -16 is GWL_STYLE
        val style = user32.GetWindowLongPtrW(handle, -16)
        if (style == 0L && Native.getLastError() != 0) throw ProofFailure(ProofError.WINDOW)
        // 0x2000000 is WS_CLIPCHILDREN
        if (style and 0x2000000L == 0L) {
            Native.setLastError(0)
            val previous = user32.SetWindowLongPtrW(handle, -16, style or 0x2000000L)
            if (previous == 0L && Native.getLastError() != 0) throw ProofFailure(ProofError.WINDOW)
        }
        return handle
    }
}
