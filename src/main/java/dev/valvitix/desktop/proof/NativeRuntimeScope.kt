/*
 * Adds the runtime directory to the process DLL search path on construction and removes it on
 * close. Failures surface as ProofFailure with LOAD or CLEANUP.
 */
package dev.valvitix.desktop.proof

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString

/** Registers a DLL search directory until the scope is closed. */
internal class NativeRuntimeScope(location: RuntimeLocation) : AutoCloseable {
    private val kernel = Native.load("kernel32", Kernel32Proof::class.java)
    private var cookie: Pointer? = null

    init {
        // Requires eight-byte pointers, so a 32-bit JVM fails with LOAD.
        if (Native.POINTER_SIZE != 8 || !kernel.SetDefaultDllDirectories(0x1000)) {
            throw ProofFailure(ProofError.LOAD)
        }
        cookie = kernel.AddDllDirectory(WString(location.directory.toString()))
            ?: throw ProofFailure(ProofError.LOAD)
    }

    override fun close() {
        // Clearing cookie first makes a second close a no-op.
        val registered = cookie ?: return
        cookie = null
        if (!kernel.RemoveDllDirectory(registered)) throw ProofFailure(ProofError.CLEANUP)
    }
}
