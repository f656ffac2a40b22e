/*
 * Holds one RuntimeLoadFence instance shared across the process.
 */
package dev.valvitix.desktop.proof

internal object RuntimeProcess {
    val fence = RuntimeLoadFence()
}
