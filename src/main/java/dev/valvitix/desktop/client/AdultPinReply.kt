/*
 * Pairs a success flag with a status that may be null.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.adult.AdultPinStatus

internal data class AdultPinReply(
    val success: Boolean,
    val status: AdultPinStatus?,
)
