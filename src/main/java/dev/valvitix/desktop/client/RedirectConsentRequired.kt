package dev.valvitix.desktop.client

/** Remote playlist failure raised when a redirect needs consent before it is followed. */
internal class RedirectConsentRequired : RemotePlaylistFailure(reason = RemotePlaylistFailureReason.REDIRECT)
