/*
 * Signals corrupt runtime configuration as a distinct subtype of RuntimeConfigUnavailable.
 */
package dev.valvitix.desktop.client

internal class RuntimeConfigCorrupt : RuntimeConfigUnavailable()
