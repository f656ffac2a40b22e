/*
 * Encrypts and decrypts bytes under the current Windows user's DPAPI key through JNA. protect and
 * unprotect both run transform. It copies the input into native memory, calls the matching Crypt32
 * function with no entropy and UI forbidden, and copies out the result. It then wipes both native
 * buffers and frees DPAPI's buffer with LocalFree. Libraries are loaded lazily by full System32
 * path on first use, so load failures surface inside transform and are mapped to
 * IdentityUnavailableException.
 */
package dev.valvitix.desktop.client.identity

import com.sun.jna.Memory
import com.sun.jna.Native
import java.nio.file.Path
import kotlin.io.use

class WindowsUserDpapiProtector : IdentityProtector {
    /**
     * Loading by full path under SystemRoot takes the library from that location rather than
     * looking it up by bare name.
     */
    private val crypt: IdentityCrypt32 by lazy { Native.load(systemDll("Crypt32.dll"), IdentityCrypt32::class.java) }
    private val kernel: IdentityKernel32 by lazy { Native.load(systemDll("Kernel32.dll"), IdentityKernel32::class.java) }

    override fun protect(plaintext: ByteArray): ByteArray = transform(plaintext, protect = true)

    override fun unprotect(ciphertext: ByteArray): ByteArray = transform(ciphertext, protect = false)

    private fun transform(data: ByteArray, protect: Boolean): ByteArray {
        try {
            // Input and output are both capped at 64 KiB, the same bound the store applies to
            // records.
            check(data.isNotEmpty() && data.size <= 65536)
            // Reading the lazy properties inside the try lets library load failures be mapped like
            // any other error.
            val apiCrypt = crypt
            val apiKernel = kernel
            return Memory(data.size.toLong()).use { memory ->
                memory.write(0, data, 0, data.size)
                val input = IdentityDataBlob().apply {
                    cbData = data.size
                    pbData = memory
                    // Copies the Kotlin fields into native struct memory before the call.
                    write()
                }
                val output = IdentityDataBlob()
                try {
                    val ok = if (protect) {
                        apiCrypt.CryptProtectData(input, null, null, null, null, UI_FORBIDDEN, output)
                    } else {
                        apiCrypt.CryptUnprotectData(input, null, null, null, null, UI_FORBIDDEN, output)
                    }
                    // Pulls the count and pointer that DPAPI filled back into the Kotlin fields
                    // before they are checked or freed.
                    output.read()
                    check(ok && output.cbData in 1..65536 && output.pbData != null)
                    output.pbData!!.getByteArray(0, output.cbData)
                } finally {
                    // Wipe both buffers and release the one allocated by DPAPI.
                    memory.clear()
                    // Clears only when cbData is in range, so the wipe never runs past the buffer.
                    // LocalFree returns null on success, so a non-null result fails the check.
                    output.pbData?.let { result ->
                        if (output.cbData in 1..65536) result.clear(output.cbData.toLong())
                        check(apiKernel.LocalFree(result) == null)
                    }
                }
            }
        } catch (e: Exception) {
            throw IdentityUnavailableException()
        } catch (e: LinkageError) {
            throw IdentityUnavailableException()
        }
    }

    private fun systemDll(name: String): String {
        check(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
        val windows = Path.of(System.getenv("SystemRoot") ?: throw IdentityUnavailableException())
        check(windows.isAbsolute)
        return windows.resolve("System32").resolve(name).toString()
    }

    private companion object {
        /**
         * DPAPI flag that forbids any user prompt.
         */
        const val UI_FORBIDDEN = 0x1
    }
}
