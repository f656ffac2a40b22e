/*
 * Tries to exclude a focused top-level AWT window of this process from screen capture on Windows,
 * using JNA bindings to User32, Kernel32 and Dwmapi that are loaded lazily from System32.
 * verifyExclusion runs a chain of checks on window state, OS version, desktop composition, native
 * handle, owning process and root ancestry, then sets the display affinity and reads it back. Any
 * failed step, Exception or LinkageError yields false. release resets the affinity to WDA_NONE and
 * ignores all errors.
 */
package dev.valvitix.desktop.client

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import java.awt.Window
import java.nio.file.Path

internal class WindowsDialogCaptureGuard {
    // Ruta absoluta a una DLL de System32, para no cargarla desde el directorio de trabajo.
    private fun dll(name: String): String {
        // A failed check throws IllegalStateException. The libraries load lazily inside
        // verifyExclusion's try, so that exception becomes a false result there.
        check(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
        val root = System.getenv("SystemRoot")?.let { Path.of(it) } ?: error("Unavailable")
        check(root.isAbsolute)
        return root.resolve("System32").resolve(name).toString()
    }

    private val user: DialogUser32 by lazy { Native.load(dll("User32.dll"), DialogUser32::class.java) }
    private val kernel: DialogKernel32 by lazy { Native.load(dll("Kernel32.dll"), DialogKernel32::class.java) }
    private val dwm: DialogDwm by lazy { Native.load(dll("Dwmapi.dll"), DialogDwm::class.java) }

    fun verifyExclusion(window: Window): Boolean {
        return try {
            if (!window.isDisplayable || !window.isShowing || !window.isFocused) {
                return false
            }
            val version = DialogOsVersionInfo().apply {
                dwOSVersionInfoSize = size()
            }
            // write copies the size field into native memory before the call, and read copies the
            // filled version fields back afterwards.
            version.write()
            if (!kernel.GetVersionExW(version)) {
                return false
            }
            version.read()
            if (!supportsExclusion(
                    major = version.dwMajorVersion,
                    minor = version.dwMinorVersion,
                    build = version.dwBuildNumber
                )
            ) {
                return false
            }
            val compositorEnabled = IntByReference()
            if (dwm.DwmIsCompositionEnabled(compositorEnabled) != HRESULT_OK || compositorEnabled.value == 0) {
                return false
            }
            // A zero native value means the window has no native peer yet.
            val handle = Native.getComponentPointer(window)
            if (Pointer.nativeValue(handle) == 0L) {
                return false
            }
            val processId = IntByReference()
            if (user.GetWindowThreadProcessId(handle, processId) == 0 ||
                processId.value != kernel.GetCurrentProcessId()
            ) {
                return false
            }
            val owner = user.GetAncestor(handle, GA_ROOT)
            // GA_ROOT returns the top-level ancestor, so only a window that is its own root passes
            // and child windows are rejected.
            if (Pointer.nativeValue(owner) != Pointer.nativeValue(handle)) {
                return false
            }
            if (!user.SetWindowDisplayAffinity(handle, EXCLUDE_FROM_CAPTURE)) {
                return false
            }
            val reportedAffinity = IntByReference()
            // The affinity is read back and focus is checked again. If focus was lost during these
            // calls, the result is false even though the affinity stays applied.
            user.GetWindowDisplayAffinity(handle, reportedAffinity) &&
                reportedAffinity.value == EXCLUDE_FROM_CAPTURE &&
                window.isFocused
        } catch (e: Exception) {
            false
        } catch (e: LinkageError) {
            false
        }
    }

    fun release(window: Window) {
        try {
            if (!window.isDisplayable) return
            val handle = Native.getComponentPointer(window)
            if (Pointer.nativeValue(handle) == 0L) return
            user.SetWindowDisplayAffinity(handle, WDA_NONE)
        } catch (e: Exception) {
        } catch (e: LinkageError) {
        }
    }

    companion object {
        private const val GA_ROOT = 2
        private const val WDA_NONE = 0
        private const val EXCLUDE_FROM_CAPTURE = 0x00000011
        private const val HRESULT_OK = 0

        /**
         * For example, 10.0.19040 gives false, 10.0.19041 gives true, 10.1 with any build gives
         * true, and 6.3 gives false.
         */
        internal fun supportsExclusion(major: Int, minor: Int, build: Int): Boolean {
            return major > 10 ||
                (major == 10 && (minor > 0 || (minor == 0 && build >= 19041)))
        }
    }
}
