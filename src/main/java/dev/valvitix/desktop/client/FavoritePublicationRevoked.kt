package dev.valvitix.desktop.client

/** Signals that a favorite publication was revoked; carries no message or cause. */
internal class FavoritePublicationRevoked : RuntimeException()
