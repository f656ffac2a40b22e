/*
 * Packages the arguments for ClientController.replayCanonicalEpisodeCurrent into a no-argument
 * function. The stored check and additionalCurrent functions are handed over uninvoked, together
 * with the epoch, old generation, filter, intent, authorization, parent entry and adult permit.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.desktop.client.adult.AdultAccessPermit

internal class ReplayCanonicalEpisodeParsedCheck(
    private val check: () -> Unit,
    private val owner: ClientController,
    private val epoch: Long,
    private val oldGeneration: Long,
    private val filter: Long,
    private val intent: Long,
    private val authorization: Long,
    private val parent: PlaylistEntry,
    private val access: AdultAccessPermit,
    private val additionalCurrent: () -> Boolean,
) : () -> Unit {
    override fun invoke() {
        owner.replayCanonicalEpisodeCurrent(
            check, epoch, oldGeneration, filter, intent, authorization, parent, access,
            additionalCurrent,
        )
    }
}
