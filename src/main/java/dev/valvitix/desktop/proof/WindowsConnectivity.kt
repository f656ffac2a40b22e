/*
 * Reports whether Windows considers the internet reachable, using GetNetworkConnectivityHint from
 * iphlpapi.dll. The library is loaded lazily by absolute path under SystemRoot's System32 on first
 * use. online() returns true, false or null. Null covers a failed call, an unknown level, or any
 * load or call error.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

import java.nio.file.Path

object WindowsConnectivity {
    @Suppress("FunctionName")
    private interface IpHelper : StdCallLibrary {
        fun GetNetworkConnectivityHint(hint: Pointer): Int
    }

    internal fun systemLibraryPath(windowsRoot: String?): Path {
        require(!windowsRoot.isNullOrBlank()) { "Windows system directory unavailable" }
        val root = Path.of(windowsRoot)
        // Only an absolute, already normalized path with a drive-letter root passes; a UNC path or
        // one containing "..". For example, C:\Windows resolves to
        // C:\Windows\System32\iphlpapi.dll.
        require(
            root.isAbsolute &&
                root.normalize() == root &&
                root.root?.toString()?.matches(Regex("[A-Za-z]:\\\\")) == true
        ) { "Invalid Windows system directory" }
        return root.resolve("System32").resolve("iphlpapi.dll")
    }

    private const val LOAD_LIBRARY_SEARCH_SYSTEM32 = 0x00000800

    /**
     * The first call to online() evaluates this. A non-Windows OS or a bad SystemRoot throws here,
     * and online() turns that into null.
     */
    private val api by lazy {
        check(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
        Native.load(
            systemLibraryPath(System.getenv("SystemRoot")).toString(),
            IpHelper::class.java,
            mapOf(Library.OPTION_OPEN_FLAGS to LOAD_LIBRARY_SEARCH_SYSTEM32),
        )
    }

    fun online(): Boolean? = try {
        // Twelve bytes are allocated and zeroed for the hint. Only the leading int, the
        // connectivity level, is read, and only after the call returns zero.
        Memory(12).use { hint ->
            hint.clear()
            if (api.GetNetworkConnectivityHint(hint) != 0) return@use null
            // Connectivity level: 1 none, 2 local access, 3 internet access, 4 constrained internet access
            when (hint.getInt(0)) {
                1, 2, 4 -> false
                3 -> true
                else -> null
            }
        }
    } catch (e: Exception) {
        null
    } catch (e: LinkageError) {
        null
    }
}
