/*
 * Holds a result code plus an optional target that defaults to null.
 */
package dev.valvitix.desktop.client.cloud

data class RemoteListResult(val code: String, val target: String? = null)
