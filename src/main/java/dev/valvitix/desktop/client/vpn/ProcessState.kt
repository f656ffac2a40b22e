/*
 * Three-way process status, in which UNKNOWN is kept distinct from both ALIVE and GONE.
 */
package dev.valvitix.desktop.client.vpn

enum class ProcessState { ALIVE, GONE, UNKNOWN }
