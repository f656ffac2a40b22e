/*
 * Orders VPN locations by city only, so the injected string comparator decides case and accent
 * rules.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.vpn.VpnLocation

internal class CityComparator(
    private val comparator: Comparator<String>,
) : Comparator<VpnLocation> {
    override fun compare(a: VpnLocation, b: VpnLocation): Int {
        return comparator.compare(a.city, b.city)
    }
}
