/*
 * Names the four adult PIN operations an AdultPinRequest can carry.
 */
package dev.valvitix.desktop.client

internal enum class AdultPinAction { CONFIGURE, VERIFY, CHANGE, REMOVE }
