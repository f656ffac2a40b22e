/*
 * The one failure type the identity code throws; it carries no cause.
 */
package dev.valvitix.desktop.client.identity

class IdentityUnavailableException : IllegalStateException("Installation identity unavailable")
