/*
 * Identifies one series episode by three values that must each be exactly 64 lowercase hexadecimal
 * characters. Anything else fails require with IllegalArgumentException.
 */
package dev.valvitix.desktop.client

/** Opaque handle for one series episode. */
data class SeriesEpisodeReference(
    val sourceFingerprint: String,
    val parentIdentity: String,
    val episodeIdentity: String,
) {
    init {
        require(listOf(sourceFingerprint, parentIdentity, episodeIdentity).all { Regex("[0-9a-f]{64}").matches(it) })
    }

    override fun toString(): String = "SeriesEpisodeReference([redacted])"
}
