/*
 * Holds the same arguments as OfferNextEpisodeCheck and forwards them on invoke to the same
 * method, ClientController.offerNextEpisodeCheckCurrent. Its behaviour is therefore identical to
 * that class; only the type differs, which lets callers keep the two function values apart.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.adult.AdultAccessPermit
import dev.valvitix.desktop.proof.PlaybackSnapshot

internal class OfferNextEpisodeNextCheck(
    private val owner: ClientController,
    private val context: ClientController.ProgressContext,
    private val snapshot: PlaybackSnapshot,
    private val epoch: Long,
    private val gen: Long,
    private val filter: Long,
    private val requestedIntent: Long,
    private val authorization: Long,
    private val access: AdultAccessPermit?,
) : () -> Unit {
    override fun invoke() {
        owner.offerNextEpisodeCheckCurrent(
            context,
            snapshot,
            epoch,
            gen,
            filter,
            requestedIntent,
            authorization,
            access,
        )
    }
}
