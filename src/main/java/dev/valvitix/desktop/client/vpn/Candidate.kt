/*
 * Pairs a process id with its command line, which may be null.
 */
package dev.valvitix.desktop.client.vpn

data class Candidate(val pid: Long, val commandLine: String?)
