/*
 * Outcomes of applying a runtime setting; RuntimeLoadFence.configure returns only APPLIED or
 * RESTART_REQUIRED.
 */
package dev.valvitix.desktop.proof

enum class RuntimeApplication {
    APPLIED,
    RESTART_REQUIRED,
    DEVELOPMENT,
    UNAVAILABLE,
}
