/*
 * Behaves exactly like StartedResultWorkCheck, calling work.checkCurrent() on each invoke.
 */
package dev.valvitix.desktop.client

internal class StartedWorkCheck(
    private val work: CatalogRefreshCoordinator.Work,
) : () -> Unit {
    override fun invoke() = work.checkCurrent()
}
