/*
 * Wraps each server endpoint in a function that builds a JSON body, sends it through the one
 * request helper and turns the reply into a data class. register and fetchAgentVersion catch every
 * exception and report failure as a result or as null. sync, postCommandResult and postLocation
 * throw on any non-2xx status or I/O error, so their callers decide what a failure means.
 * Authenticated calls add the device key and secret headers from auth. Every call blocks on the
 * network, and the object keeps no state between calls.
 */
package com.tortatra.mdm

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** JSON over HTTP to the MDM server (protocol in README). */
object ApiClient {

    /**
     * Applied to every connection: a server that does not accept within 15 s, or sends no data for
     * 30 s while being read, makes the call throw.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    /**
     * payload is never null: sync puts an empty object in its place when the server omits it.
     */
    data class Command(val id: String, val command: String, val payload: JSONObject)

    data class ComplianceViolation(val rule: String, val message: String, val severity: String)

    /**
     * Blank or missing strings become null. requiredApps becomes an empty list when missing, while
     * wifiProfiles stays null, so a missing key and an empty array can be told apart.
     */
    data class Policy(
        val kioskPackage: String?,
        val requiredApps: List<String>,
        val wifiProfiles: List<JSONObject>?,
        val wallpaperUrl: String?,
        val agentPin: String?,
    )

    /**
     * ok can be true with deviceSecret null when a 2xx reply carries no secret.
     */
    data class RegisterResult(val ok: Boolean, val deviceSecret: String?, val errorMessage: String?)

    /**
     * Missing fields read as 0 and "" because optInt and optString are used.
     */
    data class AgentVersion(val versionCode: Int, val versionName: String, val changelog: String)

    /**
     * violations stays a raw JSONArray; PolicyEngine stores it as its string form.
     */
    data class SyncResponse(
        val policy: Policy?,
        val commands: List<Command>,
        val complianceStatus: String?,
        val violations: JSONArray,
        val retired: Boolean,
        val lostModeActive: Boolean,
        val lostModeMessage: String?,
    )

    /** A 403 carries the server's error text; any other failure a generic one. */
    fun register(serverUrl: String, deviceKey: String, token: String): RegisterResult {
        return try {
            val body = JSONObject().put("device_key", deviceKey).put("enrollment_token", token)
            // The enrollment call sends no auth headers, since the device has no secret yet.
            val (status, text) = request("POST", "$serverUrl/api/devices/register", body)
            // parse turns a non-JSON body into an empty object, so an HTML 500 page yields the
            // fallback text "Registration failed: HTTP 500".
            val json = parse(text)
            if (status in 200..299) {
                // A blank secret becomes null so the caller can skip storing it.
                RegisterResult(true, json.optString("device_secret").ifBlank { null }, null)
            } else {
                RegisterResult(false, null, json.optString("error").ifBlank { "Registration failed: HTTP $status" })
            }
        } catch (e: Exception) {
            // Connection and I/O errors from request land here; an exception with no message reads
            // as "network error".
            RegisterResult(false, null, "Registration failed: ${e.message ?: "network error"}")
        }
    }

    fun fetchAgentVersion(serverUrl: String): AgentVersion? {
        return try {
            val (status, text) = request("GET", "$serverUrl/api/public/agent-version", null)
            if (status !in 200..299) return null
            // Unlike register, the body is parsed strictly; malformed JSON throws into the catch
            // and yields null.
            val json = JSONObject(text)
            AgentVersion(json.optInt("version_code"), json.optString("version_name"), json.optString("changelog"))
        } catch (_: Exception) {
            null
        }
    }

    /** Throws on any failure, with the HTTP status or network error in the message. */
    fun sync(serverUrl: String, deviceKey: String, secret: String?, status: JSONObject): SyncResponse {
        val (code, text) = request("POST", "$serverUrl/api/devices/sync", status, auth(deviceKey, secret))
        // A non-2xx reply throws before parsing; a 2xx body that is not JSON throws JSONException
        // on the next line.
        if (code !in 200..299) throw IllegalStateException("Sync failed: HTTP $code")
        val json = JSONObject(text)
        // policy is null when the key is absent, and PolicyEngine.apply then leaves the stored
        // policy values as they were.
        val policy = json.optJSONObject("policy")?.let { p ->
            Policy(
                kioskPackage = p.optString("kiosk_package").ifBlank { null },
                requiredApps = p.optJSONArray("required_apps")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty(),
                wifiProfiles = p.optJSONArray("wifi_profiles")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } },
                wallpaperUrl = p.optString("wallpaper_url").ifBlank { null },
                agentPin = p.optString("agent_pin").ifBlank { null },
            )
        }
        // A missing commands array gives an empty command list.
        val cmds = json.optJSONArray("commands") ?: JSONArray()
        val compliance = json.optJSONObject("compliance")
        val lost = json.optJSONObject("lost_mode")
        return SyncResponse(
            policy = policy,
            commands = (0 until cmds.length()).map { i ->
                val c = cmds.getJSONObject(i)
                // A missing id or command reads as "".
                Command(c.optString("id"), c.optString("command"), c.optJSONObject("payload") ?: JSONObject())
            },
            complianceStatus = compliance?.optString("status")?.ifBlank { null },
            violations = compliance?.optJSONArray("violations") ?: JSONArray(),
            retired = json.optBoolean("retired", false),
            lostModeActive = lost?.optBoolean("active", false) ?: false,
            lostModeMessage = lost?.optString("message")?.ifBlank { null },
        )
    }

    fun postCommandResult(serverUrl: String, deviceKey: String, secret: String?, id: String, success: Boolean, reason: String?) {
        // A null reason is sent as an empty string.
        val body = JSONObject().put("success", success).put("reason", reason ?: "")
        val (code, _) = request("POST", "$serverUrl/api/devices/commands/$id/result", body, auth(deviceKey, secret))
        if (code !in 200..299) throw IllegalStateException("Command result failed: HTTP $code")
    }

    fun postLocation(serverUrl: String, deviceKey: String, secret: String?, latitude: Double, longitude: Double) {
        val body = JSONObject().put("latitude", latitude).put("longitude", longitude)
        val (code, _) = request("POST", "$serverUrl/api/devices/location", body, auth(deviceKey, secret))
        if (code !in 200..299) throw IllegalStateException("Location failed: HTTP $code")
    }

    /**
     * With no secret stored, the header is sent as an empty string rather than left out.
     */
    private fun auth(deviceKey: String, secret: String?) =
        mapOf("X-Device-Key" to deviceKey, "X-Device-Secret" to (secret ?: ""))

    private fun parse(text: String): JSONObject = try { JSONObject(text) } catch (_: Exception) { JSONObject() }

    /**
     * Returns the status and the body text; it throws only on connection or I/O errors, never on
     * an HTTP status.
     */
    private fun request(
        method: String,
        url: String,
        body: JSONObject?,
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = method
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        try {
            if (body != null) {
                // doOutput has to be set before outputStream is taken, or the body cannot be
                // written.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // toByteArray encodes in UTF-8 by default in Kotlin.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request if it has not gone out yet.
            val status = conn.responseCode
            // HttpURLConnection.getInputStream throws on 4xx and 5xx, so error bodies are read
            // from errorStream, which may be null and then gives "".
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            return status to (stream?.use { it.readBytes().decodeToString() } ?: "")
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            conn.disconnect()
        }
    }
}
