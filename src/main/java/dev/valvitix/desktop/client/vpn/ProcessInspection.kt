package dev.valvitix.desktop.client.vpn

/**
 * Pairs a process state with its command line, which may be null.
 */
data class ProcessInspection(val state: ProcessState, val commandLine: String? = null)
