/*
 * Detects a Windows OpenVPN install by reading registry values with reg query, checking the
 * interactive service with sc.exe and asking the executable for its version. detect yields null
 * when exe_path is missing or not a file, when config_dir is missing, or when any step throws. A
 * missing version alone still gives a result.
 */
package dev.valvitix.desktop.client.vpn

import java.nio.file.Files
import java.nio.file.Path

data class OpenVpnInstallation(
    val executable: Path,
    val configDir: Path,
    val serviceRunning: Boolean,
    /** Versión para el prerrequisito 2.6+, por ejemplo "2.6.12". */
    val version: String? = null
) {
    companion object {
        fun detect(): OpenVpnInstallation? = runCatching {
            // Keeps only indented lines shaped as name, REG_ type, value, so header and blank
            // lines drop out.
            val values = command("reg", "query", "HKLM\\SOFTWARE\\OpenVPN")
                .lineSequence()
                .mapNotNull { line ->
                    Regex("""^\s+(\S+)\s+REG_\w+\s+(.*)$""").find(line)?.destructured
                        ?.let { (key, value) -> key to value.trim() }
                }.toMap()
            val executable = values["exe_path"]?.let(Path::of)?.takeIf(Files::isRegularFile) ?: return null
            val service = command("sc.exe", "query", "OpenVPNServiceInteractive").contains("RUNNING")
            // La versión es opcional: si no se puede obtener queda en null.
            val version = runCatching { OpenVpnRequirements.parseVersion(command(executable.toString(), "--version")) }.getOrNull()
            OpenVpnInstallation(
                executable = executable,
                configDir = Path.of(values["config_dir"] ?: return null),
                serviceRunning = service,
                version = version
            )
        }.getOrNull()

        private fun command(vararg args: String): String {
            val process = ProcessBuilder(*args).redirectErrorStream(true).start()
            // Output is read in full before waitFor, and the exit code is ignored.
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            process.waitFor()
            return output
        }
    }
}
