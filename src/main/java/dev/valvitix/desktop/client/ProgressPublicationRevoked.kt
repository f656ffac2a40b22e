/*
 * Unchecked exception that signals progress publication was revoked; it carries no message.
 */
package dev.valvitix.desktop.client

internal class ProgressPublicationRevoked : RuntimeException()
