package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.valvitix.desktop.client.identity.IdentityProtector
import java.nio.file.Files
import java.nio.file.Path

/**
 * The cloud stand-in (stubs/cloud/cloud_stub.py, run with python3) on a free port over its own
 * data in [dir], and this device's credentials beside it; close it after use.
 */
internal class CloudStandIn(private val dir: Path, protector: IdentityProtector) : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/cloud/cloud_stub.py", "--port", "0", "--data", dir.resolve("stand-in").toString())
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val endpoint: String = process.inputStream.bufferedReader().readLine()
        ?.let { Regex("http://127\\.0\\.0\\.1:\\d+").find(it)?.value } ?: error("The cloud stand-in did not start")
    val credentials = CloudCredentialsStore(dir.resolve("cloud"), protector) { WEB_KEY }

    fun client() = GrnCloudClient(DEVICE, credentials.get().ownerToken, endpoint)

    /** Writes one of the stand-in's files (state.json, jobs.json, pin-commands.json). */
    fun write(name: String, json: String) {
        Files.writeString(dir.resolve("stand-in").resolve(name), json)
    }

    /** What the stand-in keeps: devices and job outcomes. */
    fun state(): JsonObject = JsonParser.parseString(Files.readString(dir.resolve("stand-in/state.json"))).asJsonObject

    fun device(): JsonObject = state().getAsJsonObject("devices").getAsJsonObject(DEVICE)

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        const val DEVICE = "02:11:22:33:44:55"
        const val WEB_KEY = "00112233445566778899AABBCCDDEEFF"
    }
}
