/*
 * Switches a Swing JFrame on Windows into borderless fullscreen and back by rewriting its native
 * window style in user32 through JNA. enter records the handle, style, bounds and extended state
 * in saved, strips the frame bits, stretches the frame over its screen and refreshes the frame.
 * exit writes those values back and clears saved. Both calls must run on the event dispatch
 * thread, and active is true while saved is held.
 */
package dev.valvitix.desktop.client

import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Frame
import java.awt.Rectangle
import javax.swing.JFrame
import javax.swing.SwingUtilities

class ClientFullscreen(private val frame: JFrame) {
    /**
     * Set from the start of enter until a successful exit; a failed exit leaves it set, so active
     * stays true.
     */
    private var saved: Saved? = null
    val active: Boolean get() = saved != null

    fun enter() {
        check(SwingUtilities.isEventDispatchThread())
        if (active) return
        // Only a displayable frame has a native window, and only 64-bit processes are accepted.
        if (!frame.isDisplayable || Native.POINTER_SIZE != 8) throw FullscreenUnavailable()
        val handle = Native.getWindowPointer(frame)
        if (Pointer.nativeValue(handle) == 0L) throw FullscreenUnavailable()
        val api = Native.load("user32", FullscreenStyleApi::class.java)
        // GetWindowLongPtrW can legitimately return zero, so the last error is cleared first and a
        // zero result counts as failure only when an error was then recorded.
        Native.setLastError(0)
        val style = api.GetWindowLongPtrW(handle, GWL_STYLE)
        if (style == 0L && Native.getLastError() != 0) throw FullscreenUnavailable()
        // Stored before any change, with a copied Rectangle, so the catch below can undo a partial
        // switch through exit.
        saved = Saved(handle, style, Rectangle(frame.bounds), frame.extendedState)
        try {
            frame.extendedState = Frame.NORMAL
            // Clears minimize, maximize, caption and thick frame and keeps every other bit; for
            // example 0x00CC0000 becomes 0x00080000.
            writeStyle(api, handle, style and FULLSCREEN_STRIP.inv())
            frame.bounds = Rectangle(frame.graphicsConfiguration.bounds)
            applyFrame(api, handle)
        } catch (_: Exception) {
            try { exit() } catch (_: Exception) {}
            throw FullscreenUnavailable()
        } catch (_: LinkageError) {
            restoreBestEffort()
            throw FullscreenUnavailable()
        }
    }

    fun exit() {
        check(SwingUtilities.isEventDispatchThread())
        val prior = saved ?: return
        // The saved style belongs to the saved handle, so restoring onto a re-created native
        // window is refused.
        if (!frame.isDisplayable ||
            Pointer.nativeValue(Native.getWindowPointer(frame)) != Pointer.nativeValue(prior.handle)
        ) throw FullscreenUnavailable()
        val api = Native.load("user32", FullscreenStyleApi::class.java)
        writeStyle(api, prior.handle, prior.style)
        frame.extendedState = Frame.NORMAL
        frame.bounds = Rectangle(prior.bounds)
        applyFrame(api, prior.handle)
        // The saved extended state is applied last so that a maximized frame is maximized again
        // over its restored bounds.
        frame.extendedState = prior.extendedState
        // Cleared only after every step succeeded, so a failed exit can be retried.
        saved = null
    }

    private fun writeStyle(api: FullscreenStyleApi, handle: Pointer, style: Long) {
        Native.setLastError(0)
        // SetWindowLongPtrW returns the previous value, which may be zero, so the same
        // cleared-last-error check as in enter tells zero apart from failure.
        if (api.SetWindowLongPtrW(handle, GWL_STYLE, style) == 0L &&
            Native.getLastError() != 0
        ) throw FullscreenUnavailable()
    }

    private fun applyFrame(api: FullscreenStyleApi, handle: Pointer) {
        // Moves, resizes and reorders nothing; SWP_FRAME_CHANGED makes Windows recompute the frame
        // so the new style takes effect.
        if (!api.SetWindowPos(
                handle, null, 0, 0, 0, 0,
                SWP_NO_SIZE or SWP_NO_MOVE or SWP_NO_Z_ORDER or SWP_NO_ACTIVATE or SWP_FRAME_CHANGED
            )
        ) throw FullscreenUnavailable()
    }

    private fun restoreBestEffort() {
        try { exit() } catch (_: Exception) {} catch (_: LinkageError) {}
    }

    private data class Saved(
        val handle: Pointer,
        val style: Long,
        val bounds: Rectangle,
        val extendedState: Int,
    )

    private companion object {
        const val GWL_STYLE = -16
        // WS_MINIMIZE, WS_MAXIMIZE, WS_CAPTION and WS_THICKFRAME
        const val FULLSCREEN_STRIP = 0x20000000L or
            0x01000000L or 0x00C00000L or 0x00040000L
        const val SWP_NO_SIZE = 0x0001
        const val SWP_NO_MOVE = 0x0002
        const val SWP_NO_Z_ORDER = 0x0004
        const val SWP_NO_ACTIVATE = 0x0010
        const val SWP_FRAME_CHANGED = 0x0020
    }
}
