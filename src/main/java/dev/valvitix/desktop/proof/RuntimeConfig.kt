/*
 * Wraps a RuntimeLocation built from a directory; toString prints fixed text instead of the
 * location.
 */
package dev.valvitix.desktop.proof

import java.nio.file.Path

class RuntimeConfig private constructor(val location: RuntimeLocation) {
    override fun toString(): String = "RuntimeConfig([redacted])"

    companion object {
        fun fromDirectory(directory: Path): RuntimeConfig =
            RuntimeConfig(RuntimeLocation.fromDirectory(directory))
    }
}
