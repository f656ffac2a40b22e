/*
 * Abstracts inspecting, killing and finding OpenVPN processes by pid, image name and config.
 * findByConfig may return null.
 */
package dev.valvitix.desktop.client.vpn

interface OpenVpnProcessControl {
    fun inspect(pid: Long, image: String): ProcessInspection

    fun kill(pid: Long, image: String, expectedCommandLine: String)

    fun findByConfig(image: String, config: String): List<Candidate>?
}
