/*
 * Marker exception with no message or cause; only its type matters.
 */
package dev.valvitix.desktop.proof

internal class TracksSuperseded : Exception()
