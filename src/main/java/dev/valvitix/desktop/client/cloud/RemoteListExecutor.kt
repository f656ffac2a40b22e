/*
 * Contract for running a RemoteListJob into a RemoteListResult, plus a busy check.
 */
package dev.valvitix.desktop.client.cloud

interface RemoteListExecutor {
    fun busy(): Boolean
    fun execute(job: RemoteListJob): RemoteListResult
}
