package dev.valvitix.core.sources

import java.io.IOException

/**
 * The server answered the authentication request with a refusal, as distinct from being
 * unreachable.
 */
class XtreamAuthenticationRejected : IOException("Source authentication rejected")
