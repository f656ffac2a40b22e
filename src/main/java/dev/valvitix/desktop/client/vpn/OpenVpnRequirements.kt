/*
 * Checks an installation against the 2.6 minimum. parseVersion pulls the dotted number from
 * --version output and atLeast compares it. problem returns the first blocking message, in the
 * order missing install, too-old version, stopped service.
 */
package dev.valvitix.desktop.client.vpn

internal object OpenVpnRequirements {

    const val MINIMUM = "2.6"

    /** Acepta 2.6 y 2.6.12. */
    fun parseVersion(output: String): String? =
        Regex("""OpenVPN\s+(\d+\.\d+(?:\.\d+)?)""").find(output)?.groupValues?.get(1)

    /** Comparación numérica componente a componente; evita que 2.10 sea menor que 2.6. */
    fun atLeast(version: String?, minimum: String = MINIMUM): Boolean? {
        if (version == null) return null
        // A non-numeric part makes atLeast return null, not false.
        val actual = version.split('.').map { it.toIntOrNull() ?: return null }
        val required = minimum.split('.').map { it.toInt() }
        // The shorter list is padded with zeros, so 2.6.0 equals 2.6, and 2.10 beats 2.6 because
        // 10 > 6.
        for (index in 0 until maxOf(actual.size, required.size)) {
            val a = actual.getOrElse(index) { 0 }
            val b = required.getOrElse(index) { 0 }
            if (a != b) return a > b
        }
        return true
    }

    /** Primer problema que impide usar OpenVPN, o null si no hay ninguno. */
    fun problem(installation: OpenVpnInstallation?): String? = when {
        installation == null -> "OpenVPN no está instalado en este equipo. Instálalo con el instalador de GRN Player (ValviTix-Setup) o desde openvpn.net."
        // A null result means the version is unknown; it is not a problem and falls through to the
        // service check.
        atLeast(installation.version) == false ->
            "GRN VPN necesita OpenVPN 2.6 o superior y este equipo tiene la ${installation.version}. Actualiza OpenVPN desde openvpn.net."
        !installation.serviceRunning -> "El servicio de OpenVPN no está en marcha. Inícialo desde «Servicios» de Windows; si no existe, repara OpenVPN y marca «OpenVPN Service»."
        else -> null
    }
}
