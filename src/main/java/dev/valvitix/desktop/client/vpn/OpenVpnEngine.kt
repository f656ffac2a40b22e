package dev.valvitix.desktop.client.vpn

import java.nio.file.Path

/**
 * Windows command-line parsing: fields are split on spaces and tabs unless quoted.
 * Backslashes are literal except before a quote, where each pair becomes one
 * backslash and an odd trailing one escapes the quote.
 */
internal fun splitWindowsCommandLine(commandLine: String): List<String> {
    val out = mutableListOf<String>()
    val buf = StringBuilder()
    var inQuotes = false
    // A quote also sets this, so "" yields an empty argument.
    var started = false
    var n = 0
    while (n < commandLine.length) {
        when (val c = commandLine[n]) {
            '\\' -> {
                var count = 0
                while (n < commandLine.length && commandLine[n] == '\\') {
                    count++
                    n++
                }
                // Only backslashes before a quote are halved: three then a quote give one
                // backslash and a literal quote; an even run leaves the quote to toggle quoting.
                if (n < commandLine.length && commandLine[n] == '"') {
                    repeat(count / 2) { buf.append('\\') }
                    if (count % 2 == 1) {
                        buf.append('"')
                        n++
                    }
                } else {
                    repeat(count) { buf.append('\\') }
                }
                started = true
            }
            '"' -> {
                inQuotes = !inQuotes
                started = true
                n++
            }
            ' ', '\t' -> if (inQuotes) {
                buf.append(c)
                started = true
                n++
            } else {
                // Runs of unquoted blanks produce no empty fields.
                if (started) {
                    out.add(buf.toString())
                    buf.clear()
                    started = false
                }
                n++
            }
            else -> {
                buf.append(c)
                started = true
                n++
            }
        }
    }
    if (started) out.add(buf.toString())
    return out
}

/**
 * True only when `--config <path>` is a *value pair* in the command line.
 */
internal fun runsConfig(commandLine: String, config: String): Boolean {
    val args = splitWindowsCommandLine(commandLine)
    // Exact match after splitting, so a --config=path form or a path differing in case does not
    // count.
    return args.indices.any { index ->
        args[index] == "--config" && args.getOrNull(index + 1) == config
    }
}

/**
 * Whether [pid] is alive AND running our exact `--config`. The PID is trusted only
 * when its command line still proves it is our instance. Dead and unreadable
 * lookups answer differently: GONE versus UNKNOWN.
 */
internal fun ownership(
    processes: OpenVpnProcessControl,
    pid: Long,
    image: String,
    config: String,
): ProcessState = if (pid <= 0) ProcessState.GONE else ownership(processes.inspect(pid, image), config)

/** The ownership rule over a fresh [ProcessInspection]. */
internal fun ownership(seen: ProcessInspection, config: String): ProcessState = when (seen.state) {
    ProcessState.GONE -> ProcessState.GONE
    ProcessState.UNKNOWN -> ProcessState.UNKNOWN
    ProcessState.ALIVE -> if (seen.commandLine != null) {
        // Alive but running another config means the PID is not our instance, so it counts as
        // GONE.
        if (runsConfig(seen.commandLine, config)) ProcessState.ALIVE else ProcessState.GONE
    } else {
        // An unreadable command line cannot prove ownership either way.
        ProcessState.UNKNOWN
    }
}

/**
 * One PID: tolerate already-gone, demand ownership, own the exit. [pause] and [nanos]
 * are injectable.
 *
 * When asked to exit, polls until the grace window ends or the process is no longer
 * ours. It always inspects once more before forcing, so a clean exit after the poll
 * interval counts as stopped.
 */
internal fun stopOpenVpnProcess(
    pid: Long,
    image: String,
    config: String,
    askedToExit: Boolean,
    processes: OpenVpnProcessControl,
    graceMillis: Long = 8_000,
    pause: (Long) -> Unit = Thread::sleep,
    nanos: () -> Long = System::nanoTime,
): Boolean {
    if (pid <= 0) return true
    if (askedToExit) {
        // Milliseconds to nanoseconds: the default 8_000 gives an 8e9 ns window.
        val deadline = nanos() + graceMillis * 1_000_000
        // Polling also ends early once ownership is GONE or UNKNOWN.
        while (nanos() < deadline &&
            ownership(processes, pid, image, config) == ProcessState.ALIVE
        ) {
            pause(250)
        }
    }
    val seen = processes.inspect(pid, image)
    return when (ownership(seen, config)) {
        ProcessState.GONE -> true
        // A process that cannot be identified is never killed.
        ProcessState.UNKNOWN -> false
        ProcessState.ALIVE -> {
            // The inspected command line is handed to kill alongside the PID.
            processes.kill(pid, image, seen.commandLine ?: return false)
            // After the kill only a verified GONE counts as stopped; UNKNOWN is a failure.
            pause(500)
            ownership(processes, pid, image, config) == ProcessState.GONE
        }
    }
}

/**
 * Scan-based stop: enumerate the image's instances, owned ones are stopped the same
 * way, foreign ones are left untouched. False when the scan itself fails or a
 * candidate has no readable command line.
 */
internal fun stopByConfig(
    image: String,
    config: String,
    processes: OpenVpnProcessControl,
    pause: (Long) -> Unit = Thread::sleep,
): Boolean {
    // A failed scan is a failure, while an empty result passes because all is true for no
    // candidates.
    val candidates = processes.findByConfig(image, config) ?: return false
    // all stops at the first failure and leaves later candidates untouched; each one is forced at
    // once since askedToExit is false.
    return candidates.all { candidate ->
        candidate.commandLine != null &&
            stopOpenVpnProcess(
                candidate.pid,
                image,
                config,
                askedToExit = false,
                processes = processes,
                pause = pause,
            )
    }
}

/**
 * Stop/verify the tunnel recorded under [directory], then delete that record only
 * after its exit is verified.
 */
fun reconcileRecordedTunnel(
    directory: Path,
    processes: OpenVpnProcessControl,
    pause: (Long) -> Unit = Thread::sleep,
): Boolean {
    val record = ActiveTunnelRecord.read(directory) ?: return true
    if (record.pid < 0) return false // A negative PID cannot be verified.
    // PID 0 falls back to a scan by config.
    val stopped = if (record.pid > 0) {
        stopOpenVpnProcess(
            record.pid,
            record.image,
            record.config,
            askedToExit = false,
            processes = processes,
            pause = pause,
        )
    } else {
        stopByConfig(record.image, record.config, processes, pause)
    }
    // On failure the record is kept, so a later call can retry.
    if (!stopped) return false
    ActiveTunnelRecord.clear(directory, record.config)
    return true
}
