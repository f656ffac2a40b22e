/*
 * Finds and validates the directory holding libvlc.dll, libvlccore.dll and plugins on Windows
 * AMD64. configured picks the source: GRN_VLC_HOME first, then an explicit config, then an engine
 * folder beside grn-player-client.jar. Every source ends in fromDirectory, which checks the
 * platform, the canonical path, the plugins folder and the PE machine type of both DLLs. Failures
 * raise ProofFailure with RUNTIME, PLATFORM or ARCHITECTURE, but bundled returns null when no
 * bundle applies.
 */
package dev.valvitix.desktop.proof

import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.Properties

@Suppress("TooGenericExceptionCaught")
class RuntimeLocation private constructor(val directory: Path) {
    val library: Path
        get() = directory.resolve("libvlc.dll")

    /**
     * Hides the directory, so logging the object never prints the path.
     */
    override fun toString(): String = "RuntimeLocation([redacted])"

    companion object {
        /**
         * Uses the same non-blank test that configured uses to give the variable priority.
         */
        fun hasDevelopmentConfiguration(): Boolean =
            !System.getenv("GRN_VLC_HOME").isNullOrBlank()

        fun bundled(): RuntimeLocation? {
            val applicationJar = try {
                Path.of(RuntimeLocation::class.java.protectionDomain.codeSource.location.toURI())
            } catch (_: Exception) {
                // A code source that cannot become a file path, for example a non-file URI, means
                // there is no bundle, not an error.
                return null
            }
            return bundledFromApplicationJar(applicationJar)
        }

        internal fun bundledFromApplicationJar(applicationJar: Path): RuntimeLocation? {
            // Only the installed jar, absolute and named exactly grn-player-client.jar, is
            // accepted; a development classes directory returns null.
            if (!applicationJar.isAbsolute ||
                !Files.isRegularFile(applicationJar) ||
                applicationJar.fileName.toString() != "grn-player-client.jar"
            ) {
                return null
            }

            val application = applicationJar.toRealPath().parent ?: return null
            val engine = application.resolve("engine")
            val descriptor = engine.resolve("runtime.properties")
            // A missing descriptor means no bundle and returns null. From here on, a bundle that
            // is present but wrong throws instead.
            if (!Files.exists(descriptor)) {
                return null
            }
            val runtimePaths = listOf(
                engine,
                descriptor,
                engine.resolve("manifest.json"),
                engine.resolve("vlc"),
            )
            // Each path must exist, because toRealPath requires it, and must already be canonical.
            // A symbolic link, or a path whose real form differs in any way, rejects the whole
            // bundle.
            runtimePaths.forEach { path ->
                if (Files.isSymbolicLink(path) || path.toRealPath() != path) {
                    throw ProofFailure(ProofError.RUNTIME)
                }
            }
            val metadata = Properties().also { properties ->
                Files.newInputStream(descriptor).use(properties::load)
            }
            // Values are compared as exact strings, so a missing key or a value such as "3.0"
            // fails.
            if (metadata.getProperty("schema") != "1" ||
                metadata.getProperty("runtimeMajor") != "3" ||
                metadata.getProperty("architecture") != "amd64"
            ) {
                throw ProofFailure(ProofError.RUNTIME)
            }
            return fromDirectory(engine.resolve("vlc"))
        }

        /**
         * The environment variable wins even when an explicit config is passed. An explicit
         * location is checked again through fromDirectory, and bundled is tried only after that.
         */
        fun configured(explicit: RuntimeConfig? = null): RuntimeLocation {
            val configured = System.getenv("GRN_VLC_HOME")?.takeIf { it.isNotBlank() }
            if (configured != null) {
                return try {
                    fromDirectory(Path.of(configured))
                } catch (failure: ProofFailure) {
                    // Rethrowing keeps PLATFORM and ARCHITECTURE codes from being flattened into
                    // RUNTIME by the generic catch below.
                    throw failure
                } catch (_: Exception) {
                    throw ProofFailure(ProofError.RUNTIME)
                }
            }
            return explicit?.let { fromDirectory(it.location.directory) }
                ?: bundled()
                ?: throw ProofFailure(ProofError.RUNTIME)
        }

        fun fromDirectory(input: Path): RuntimeLocation {
            val supportedArchitectures = setOf("amd64", "x86_64")
            // The platform gate runs before any filesystem access, so a non-Windows system or
            // other CPU always reports PLATFORM.
            if (!System.getProperty("os.name").startsWith("Windows") ||
                System.getProperty("os.arch").lowercase(Locale.ROOT) !in supportedArchitectures
            ) {
                throw ProofFailure(ProofError.PLATFORM)
            }

            val directory = try {
                // Relative paths and paths starting with two backslashes (UNC shares) are
                // rejected.
                if (!input.isAbsolute || input.toString().startsWith("\\\\")) {
                    throw ProofFailure(ProofError.RUNTIME)
                }
                // toRealPath throws for a missing path, and the generic catch turns that into
                // RUNTIME.
                input.toRealPath().also { real ->
                    if (!Files.isDirectory(real) || !Files.isDirectory(real.resolve("plugins"))) {
                        throw ProofFailure(ProofError.RUNTIME)
                    }
                }
            } catch (failure: ProofFailure) {
                throw failure
            } catch (_: Exception) {
                throw ProofFailure(ProofError.RUNTIME)
            }

            // Both DLLs are checked inside the canonical directory, the same place the library
            // getter resolves.
            verifyAmd64(directory.resolve("libvlc.dll"))
            verifyAmd64(directory.resolve("libvlccore.dll"))
            return RuntimeLocation(directory)
        }

        // Checks the "MZ" header, the "PE\0\0" signature and the AMD64 machine type.
        private fun verifyAmd64(file: Path) {
            try {
                if (!Files.isRegularFile(file)) {
                    throw ProofFailure(ProofError.ARCHITECTURE)
                }
                RandomAccessFile(file.toFile(), "r").use { input ->
                    if (input.length() < 64 || input.readUnsignedShort() != 0x4D5A) {
                        throw ProofFailure(ProofError.ARCHITECTURE)
                    }
                    input.seek(60)
                    // Offset 60 holds a little-endian 32-bit pointer to the PE header. It is
                    // byte-reversed and masked to unsigned, so the bytes 80 00 00 00 give 128.
                    val offset = Integer.reverseBytes(input.readInt()).toLong() and 0xFFFF_FFFFL
                    // The header must lie past the 64-byte DOS header and leave 6 bytes for the
                    // signature and machine field. For example, a 1000-byte file allows offsets up
                    // to 994.
                    if (offset < 64 || offset > input.length() - 6) {
                        throw ProofFailure(ProofError.ARCHITECTURE)
                    }
                    input.seek(offset)
                    if (Integer.reverseBytes(input.readInt()) != 0x0000_4550 ||
                        (java.lang.Short.reverseBytes(input.readShort()).toInt() and 0xFFFF) != 0x8664
                    ) {
                        throw ProofFailure(ProofError.ARCHITECTURE)
                    }
                }
            } catch (failure: ProofFailure) {
                throw failure
            } catch (_: Exception) {
                // Any I/O error while reading is reported as ARCHITECTURE.
                throw ProofFailure(ProofError.ARCHITECTURE)
            }
        }
    }
}
