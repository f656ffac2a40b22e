/*
 * Orders map entries of VPN locations by the name VpnDialog.countryName gives each key in the
 * given locale, compared with the injected string comparator; the location lists play no part.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.vpn.VpnLocation

import java.util.Locale

internal class CountryComparator(
    private val comparator: Comparator<String>,
    private val locale: Locale,
) : Comparator<Map.Entry<String, List<VpnLocation>>> {
    override fun compare(a: Map.Entry<String, List<VpnLocation>>, b: Map.Entry<String, List<VpnLocation>>): Int {
        // Names are recomputed on every comparison.
        return comparator.compare(
            VpnDialog.countryName(locale, a.key),
            VpnDialog.countryName(locale, b.key),
        )
    }
}
