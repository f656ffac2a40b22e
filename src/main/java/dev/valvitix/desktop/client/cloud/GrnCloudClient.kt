/*
 * Posts JSON requests to a cloud service's management, license and VPN endpoints and returns each
 * reply as a parsed JsonObject. Every public method builds a body and hands it to request. request
 * stamps the device identifier onto that body, then either passes path and body to an injected
 * transport function or sends an HTTP POST authorized with the owner value as a bearer token. The
 * constructor checks the formats of device, owner and endpoint before any call can happen. Non-2xx
 * replies are raised as Failure, which carries the status, the error code, the recovery action and
 * a clamped retry delay.
 */
package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** Minimal authenticated client for the GRN cloud service. */
class GrnCloudClient(
    private val device: String,
    private val owner: String,
    private val endpoint: String = DEFAULT_ENDPOINT,
    private val transport: ((String, JsonObject) -> JsonObject)? = null,
) {
    /**
     * device must be six uppercase hex pairs joined by colons, such as "0A:1B:2C:3D:4E:5F", and
     * owner exactly 64 lowercase hex characters; anything else throws IllegalArgumentException
     * during construction.
     */
    init {
        require(device.matches(Regex("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")) &&
            owner.matches(Regex("[a-f0-9]{64}")))
        val uri = URI(endpoint)
        require(
            uri.rawUserInfo == null &&
                (uri.scheme == "https" || uri.scheme == "http" && uri.host in setOf("127.0.0.1", "localhost"))
        ) { "Only HTTPS, or loopback for tests" }
    }

    fun enroll(webKey: String, version: String): JsonObject =
        request("management.php?op=enroll", JsonObject().apply {
            addProperty("key", webKey)
            addProperty("version", version)
            add("snapshot", JsonObject().also {
                it.add("lists", JsonArray())
                it.addProperty("pendingLocal", false)
            })
        })

    /** Refresh the license entitlement. */
    fun license(body: JsonObject = JsonObject()): JsonObject = request("license.php", body)

    /** Read this device's VPN profile status. */
    fun vpnStatus(): JsonObject = request("vpn-device.php?op=status", JsonObject().apply {
        addProperty("catalogVersion", 1)
        addProperty("protocol", "openvpn")
    })

    /** Ask the server for a VPN profile and a device lease. */
    fun vpnProfile(
        location: String,
        serverIndex: Int,
        leaseRequest: String,
        transport: String = "udp",
        takeover: Boolean = false,
    ): JsonObject = request("vpn-device.php?op=profile", JsonObject().apply {
        addProperty("location", location)
        addProperty("monitorVersion", 1)
        addProperty("catalogVersion", 1)
        addProperty("serverIndex", serverIndex)
        addProperty("protocol", "openvpn")
        addProperty("transport", transport)
        addProperty("leaseRequest", leaseRequest)
        // Adds the shared control version and capability list; this call also allows a 60-second
        // read instead of the default 15.
        vpnControl(this)
        // When takeover is false the key is left out, not sent as false.
        if (takeover) addProperty("takeover", true)
    }, readTimeout = 60_000)

    /** Fetch the VPN share state. */
    fun vpnShareStatus(): JsonObject =
        request("vpn-device.php?op=share-status", JsonObject().apply {
            addProperty("protocol", "openvpn")
        })

    /** Accept or decline a pending share request by id. */
    fun vpnShareRespond(id: String, accept: Boolean): JsonObject =
        request("vpn-device.php?op=share-respond", JsonObject().apply {
            addProperty("protocol", "openvpn")
            addProperty("id", id)
            addProperty("accept", accept)
        })

    /** Leave the current VPN share. */
    fun vpnShareLeave(): JsonObject =
        request("vpn-device.php?op=share-leave", JsonObject().apply {
            addProperty("protocol", "openvpn")
        })

    /**
     * Keep a device-scoped lease alive with the active session and credential generation.
     */
    fun vpnHeartbeat(session: String, profileCredentialGeneration: String? = null): JsonObject =
        request("vpn-device.php?op=heartbeat", JsonObject().apply {
            addProperty("session", session)
            addProperty("protocol", "openvpn")
            vpnControl(this)
            // A null generation is sent as an explicit JSON null, so the key is always present.
            if (profileCredentialGeneration == null)
                add("profileCredentialGeneration", JsonNull.INSTANCE)
            else
                addProperty("profileCredentialGeneration", profileCredentialGeneration)
        })

    /**
     * Shared by vpnProfile and vpnHeartbeat so that both advertise the same control version and
     * capabilities.
     */
    private fun vpnControl(body: JsonObject) {
        body.addProperty("vpnControlVersion", 1)
        body.add("capabilities", JsonArray().apply { add("credential-recovery-v1") })
    }

    /**
     * Acknowledge local teardown. A null session is sent as JSON null.
     */
    fun vpnDisconnect(session: String?): JsonObject =
        request("vpn-device.php?op=disconnect", JsonObject().apply {
            if (session == null) add("session", JsonNull.INSTANCE) else addProperty("session", session)
            addProperty("protocol", "openvpn")
        }, readTimeout = 30_000)

    /** Call a management operation whose name is limited to lowercase letters and dashes. */
    fun call(op: String, body: JsonObject = JsonObject()): JsonObject {
        // op must be 2 to 40 characters drawn only from a-z and dash, so characters such as &, =
        // or / never reach the URL; the body limit is raised to 1 MiB here.
        require(op.matches(Regex("[a-z-]{2,40}")))
        return request("management.php?op=$op", body, maxBody = 1_048_576)
    }

    private fun request(
        path: String,
        body: JsonObject,
        readTimeout: Int = 15_000,
        maxBody: Int = 4096,
    ): JsonObject {
        // Added before the transport branch, so injected transports also receive the device field.
        body.addProperty("device", device)
        // With a transport set, no HTTP, size limit, timeout or status check applies, and its
        // result is returned unchanged.
        transport?.let { return it(path, body) }
        val connection = URI("$endpoint/$path").toURL().openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx reply falls outside 200..299 and becomes a Failure.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = readTimeout
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setRequestProperty("Connection", "close")
        connection.setRequestProperty("Authorization", "Bearer $owner")
        try {
            val bytes = body.toString().toByteArray()
            // The size is measured after device is added; an oversized body throws before any
            // bytes are written.
            require(bytes.size <= maxBody)
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // errorStream may be null, in which case orEmpty yields an empty response string.
            val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = stream.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        // The check runs after each chunk of up to 8192 bytes, so reading stops
                        // once more than 1,048,576 bytes have accumulated.
                        if (output.size() > 1_048_576) throw IOException("Respuesta demasiado grande")
                    }
                    output.toString(Charsets.UTF_8)
                }.orEmpty()
            // An empty, malformed or non-object reply becomes an empty JsonObject, which is what a
            // 2xx call then returns.
            val json = runCatching { JsonParser.parseString(response).asJsonObject }.getOrDefault(JsonObject())
            if (status !in 200..299) {
                // retryAfterSeconds is clamped to 0..86400, so 100000 becomes 86400, -5 becomes 0,
                // and a missing or non-numeric value gives 0.
                throw Failure(
                    status,
                    json.get("error")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
                    json.get("recoveryAction")?.takeIf { it.isJsonPrimitive }?.asString,
                    runCatching { json.get("retryAfterSeconds")?.asLong }.getOrNull()?.coerceIn(0L, 86_400L) ?: 0L,
                )
            }
            return json
        } finally {
            // Runs on success and on every thrown exception.
            connection.disconnect()
        }
    }

    /**
     * Carries the HTTP status and the server's error code; recoveryAction is null when absent or
     * not a primitive.
     */
    class Failure(
        val status: Int,
        val code: String,
        val recoveryAction: String? = null,
        val retryAfterSeconds: Long = 0,
    ) : IOException("GRN service request failed ($status $code)")

    companion object {
        const val DEFAULT_ENDPOINT = "https://media-service.example"
    }
}
