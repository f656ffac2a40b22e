/*
 * Checks, lists and kills Windows processes by pid and executable name through short PowerShell
 * scripts whose marker-prefixed stdout is parsed back. Image and config names are matched against
 * IMAGE and CONFIG before being pasted into single-quoted script text. powershell encodes the
 * script, and run executes it under a timeout. Command lines come back as UTF-8 Base64 so their
 * tabs and newlines cannot break parsing, and failures become UNKNOWN or null instead of
 * exceptions.
 */
package dev.valvitix.desktop.client.vpn

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object WindowsOpenVpnProcesses : OpenVpnProcessControl {

    override fun inspect(pid: Long, image: String): ProcessInspection {
        if (pid <= 0) return ProcessInspection(ProcessState.GONE)
        // An image that fails the pattern never reaches a script, so the state is UNKNOWN, not
        // GONE.
        if (!IMAGE.matches(image)) return ProcessInspection(ProcessState.UNKNOWN)
        val raw = powershell(
            "\$p = Get-CimInstance Win32_Process -Filter 'ProcessId=$pid' -ErrorAction Stop;" +
                " if (\$null -eq \$p -or \$p.Name -ine '$image') { 'GRN-STATE:GONE' }" +
                " else { 'GRN-STATE:ALIVE'; if (\$p.CommandLine) { [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes(\$p.CommandLine)) } else { '' } }"
        ) ?: return ProcessInspection(ProcessState.UNKNOWN)
        return parseInspection(raw)
    }

    /**
     * The first line must be a state marker, and for ALIVE the second line holds the encoded
     * command line. For example, "GRN-STATE:ALIVE\r\naGk=" gives ALIVE with "hi", an empty second
     * line gives ALIVE with no command line, and bad Base64 gives UNKNOWN.
     */
    fun parseInspection(output: String): ProcessInspection {
        val lines = output.replace("\r", "").split('\n')
        return when (lines.firstOrNull()?.trim()) {
            "GRN-STATE:GONE" -> ProcessInspection(ProcessState.GONE)
            "GRN-STATE:ALIVE" -> {
                val encoded = lines.getOrNull(1)?.trim().orEmpty()
                if (encoded.isEmpty()) ProcessInspection(ProcessState.ALIVE, null)
                else decode(encoded)?.let { ProcessInspection(ProcessState.ALIVE, it) }
                    ?: ProcessInspection(ProcessState.UNKNOWN)
            }
            else -> ProcessInspection(ProcessState.UNKNOWN)
        }
    }

    private fun decode(encoded: String): String? = runCatching {
        String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8)
    }.getOrNull()

    /**
     * Kills only if the process still has this name, a case-sensitively equal command line, and a
     * start time within one second of its CIM creation date, so a reused pid held by another
     * process is skipped. The expected line is passed as Base64 so its quotes cannot end the
     * string, and the script's output is ignored.
     */
    override fun kill(pid: Long, image: String, expectedCommandLine: String) {
        if (pid <= 0 || !IMAGE.matches(image)) return
        val expected = Base64.getEncoder()
            .encodeToString(expectedCommandLine.toByteArray(StandardCharsets.UTF_8))
        powershell(
            "\$expected = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('$expected'));" +
                " try { \$h = [Diagnostics.Process]::GetProcessById($pid) } catch { 'GRN-SKIPPED'; return };" +
                " \$p = Get-CimInstance Win32_Process -Filter 'ProcessId=$pid' -ErrorAction Stop;" +
                " if (\$null -ne \$p -and \$p.Name -ieq '$image' -and \$p.CommandLine -ceq \$expected -and [Math]::Abs((\$h.StartTime - \$p.CreationDate).TotalSeconds) -lt 1) { \$h.Kill(); 'GRN-KILLED' } else { 'GRN-SKIPPED' }"
        )
    }

    override fun findByConfig(image: String, config: String): List<Candidate>? {
        if (!IMAGE.matches(image) || !CONFIG.matches(config)) return null
        val raw = powershell(
            "'GRN-LIST'; Get-CimInstance Win32_Process -ErrorAction Stop | Where-Object { \$_.Name -ieq '$image' } | ForEach-Object {" +
                " [string]\$_.ProcessId + [char]9 + \$(if (\$_.CommandLine) { [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes(\$_.CommandLine)) } else { '' }) }"
        ) ?: return null
        return parseList(raw, config)
    }

    /**
     * Returns null if the marker is missing or any row has a bad pid or undecodable command line.
     * A row with no command line is kept with null, so "12\t" gives Candidate(12, null), while
     * decoded rows stay only if runsConfig accepts them.
     */
    fun parseList(output: String, config: String): List<Candidate>? {
        val lines = output.replace("\r", "").split('\n').filter { it.isNotBlank() }
        if (lines.firstOrNull()?.trim() != "GRN-LIST") return null
        val result = ArrayList<Candidate>()
        for (row in lines.drop(1)) {
            val tab = row.indexOf('\t')
            val pid = (if (tab > 0) row.substring(0, tab) else row).trim().toLongOrNull() ?: return null
            val encoded = if (tab > 0) row.substring(tab + 1).trim() else ""
            val cmd = if (encoded.isEmpty()) null else decode(encoded) ?: return null
            if (cmd == null) {
                result += Candidate(pid, null)
            } else if (runsConfig(cmd, config)) {
                result += Candidate(pid, cmd)
            }
        }
        return result
    }

    /**
     * -EncodedCommand takes Base64 of UTF-16LE text, and only exit code 0 yields output.
     */
    private fun powershell(script: String): String? {
        val encoded = Base64.getEncoder()
            .encodeToString(("\$ProgressPreference = 'SilentlyContinue'; $script").toByteArray(StandardCharsets.UTF_16LE))
        val result = run(listOf(
            "powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded
        )) ?: return null
        return if (result.first == 0) result.second else null
    }

    private fun run(args: List<String>, timeoutSec: Long = 10): Pair<Int, String>? = runCatching {
        val process = ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Closing stdin means a read from it sees end of input instead of blocking.
        process.outputStream.close()
        val out = ByteArrayOutputStream()
        val drained = AtomicBoolean(true)
        // Draining stdout on its own thread keeps a full pipe from stalling the child before
        // waitFor returns.
        val reader = Thread({
            try {
                process.inputStream.copyTo(out)
            } catch (_: Exception) {
                drained.set(false)
            }
        }, "grn-vpn-process").apply { isDaemon = true }
        reader.start()
        // On timeout the child is killed, and the non-local return yields null.
        process.waitFor(timeoutSec, TimeUnit.SECONDS) || run {
            process.destroyForcibly()
            return null
        }
        reader.join(2000)
        // Output still being read after two seconds, or a read error, counts as failure.
        if (reader.isAlive || !drained.get()) return null
        process.exitValue() to out.toString(StandardCharsets.UTF_8)
    }.getOrNull()

    private val IMAGE = Regex("[A-Za-z0-9._-]{1,64}\\.exe")
    private val CONFIG = Regex("grn-[A-Za-z0-9]{1,64}\\.ovpn")
}
