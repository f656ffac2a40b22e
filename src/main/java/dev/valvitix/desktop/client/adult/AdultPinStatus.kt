/*
 * Snapshot returned by AdultPinService.status; its string form shows none of the fields.
 */
package dev.valvitix.desktop.client.adult

internal data class AdultPinStatus(
    val configured: Boolean,
    val unlocked: Boolean,
    val attempts: Int,
    val blockedUntilMillis: Long,
    val authorizationEpoch: Long,
    val cleanupWarning: Boolean,
) {
    override fun toString(): String = "AdultPinStatus(redacted)"
}
