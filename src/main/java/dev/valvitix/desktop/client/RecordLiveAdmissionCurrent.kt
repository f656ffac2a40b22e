/*
 * Defers ClientController.recordLiveAdmissionCurrent with a fixed context and snapshot. The
 * nativeCurrent predicate is passed on uncalled, so whether and when it runs is decided by the
 * controller.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.proof.PlaybackSnapshot

internal class RecordLiveAdmissionCurrent(
    private val owner: ClientController,
    private val context: ClientController.ProgressContext,
    private val snapshot: PlaybackSnapshot,
    private val nativeCurrent: () -> Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean =
        owner.recordLiveAdmissionCurrent(context, snapshot, nativeCurrent)
}
