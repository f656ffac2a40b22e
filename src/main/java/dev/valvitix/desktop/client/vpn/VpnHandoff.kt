package dev.valvitix.desktop.client.vpn

import com.google.gson.JsonObject
import dev.valvitix.desktop.client.cloud.GrnCloudClient

/** How many times a takeover asks again while the other device has not let go yet. */
private const val HANDOFF_ATTEMPTS = 30

/**
 * Runs request. While a takeover is answered with vpn_takeover_pending, the user is told once
 * and the request is repeated after sleep, up to a bound; any other answer or failure passes
 * through. sleep throws CancellationException when the connection is no longer wanted.
 */
internal fun awaitVpnHandoff(
    takeover: Boolean,
    sleep: () -> Unit,
    notifyBlocked: () -> Unit,
    request: () -> JsonObject,
): JsonObject {
    var attempt = 1
    while (true) {
        try {
            return request()
        } catch (failure: GrnCloudClient.Failure) {
            if (!takeover || failure.code != "vpn_takeover_pending" || attempt >= HANDOFF_ATTEMPTS) throw failure
        }
        if (attempt == 1) notifyBlocked()
        sleep()
        attempt += 1
    }
}
