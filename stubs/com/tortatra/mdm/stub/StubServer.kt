package com.tortatra.mdm.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for the MDM server, which can't be had here: a small working server of the protocol
 * the agent speaks (README). It registers devices with the enrollment tokens given at its start,
 * serves the policy and the queued commands, records results, locations and check-ins, and
 * publishes an MQTT nudge on `school-mdm/devices/<key>/sync` when a command is queued.
 */
class StubServer(port: Int, private val tokens: Set<String>, private val broker: String? = null) {

    class Device(val key: String, var secret: String) {
        var retired = false
        var lost = false
        var lostMessage: String? = null
        val queue = ArrayDeque<JSONObject>()
        val results = JSONObject()
        val locations = JSONArray()
        var checkIns = 0
        var lastCheckIn: JSONObject? = null
    }

    val devices = LinkedHashMap<String, Device>()
    var policy = JSONObject()
    var agentVersion = JSONObject().put("version_code", 23).put("version_name", "3.0.1").put("changelog", "")
    private val nextId = AtomicInteger(1)
    private val server = HttpServer.create(InetSocketAddress(port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            try {
                val (status, body) = synchronized(this) { route(ex) }
                val bytes = body.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            } catch (e: Exception) {
                ex.sendResponseHeaders(500, -1)
            } finally {
                ex.close()
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun error(status: Int, message: String) = status to JSONObject().put("error", message)

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path.trimEnd('/')
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val parts = path.split('/').drop(1)
        return when {
            path == "/api/public/health" -> 200 to JSONObject().put("status", "ok")
            path == "/api/public/agent-version" -> 200 to agentVersion
            path == "/api/devices/register" -> register(body)
            path.startsWith("/api/devices/") -> {
                val device = devices[ex.requestHeaders.getFirst("X-Device-Key")]
                if (device == null || device.secret != ex.requestHeaders.getFirst("X-Device-Secret")) {
                    error(401, "Unknown device or wrong secret")
                } else {
                    deviceCall(device, parts, body)
                }
            }
            ex.requestMethod == "PUT" && path == "/admin/policy" -> { policy = body; 200 to policy }
            ex.requestMethod == "PUT" && path == "/admin/agent-version" -> { agentVersion = body; 200 to body }
            path == "/admin/commands" -> queueCommand(body)
            path == "/admin/devices" -> 200 to JSONArray(devices.values.map { describe(it) })
            parts.size == 4 && parts[1] == "devices" && parts[3] == "retire" ->
                devices[parts[2]]?.let { it.retired = true; 200 to describe(it) } ?: error(404, "Unknown device")
            parts.size == 4 && parts[1] == "devices" && parts[3] == "lost" ->
                devices[parts[2]]?.let {
                    it.lost = true
                    it.lostMessage = body.optString("message").ifBlank { null }
                    200 to describe(it)
                } ?: error(404, "Unknown device")
            else -> error(404, "Not found")
        }
    }

    private fun register(body: JSONObject): Pair<Int, Any> {
        val key = body.optString("device_key")
        if (key.isBlank() || body.optString("enrollment_token") !in tokens) {
            return error(403, "Invalid enrollment token")
        }
        val secret = UUID.randomUUID().toString()
        val device = devices.getOrPut(key) { Device(key, secret) }
        device.secret = secret
        device.retired = false
        return 200 to JSONObject().put("device_secret", secret)
    }

    private fun deviceCall(device: Device, parts: List<String>, body: JSONObject): Pair<Int, Any> = when {
        parts.getOrNull(2) == "sync" -> 200 to sync(device, body)
        parts.getOrNull(2) == "location" -> {
            device.locations.put(body)
            200 to JSONObject()
        }
        parts.getOrNull(2) == "commands" && parts.getOrNull(4) == "result" -> {
            device.results.put(parts[3], body)
            200 to JSONObject()
        }
        else -> error(404, "Not found")
    }

    private fun sync(device: Device, status: JSONObject): JSONObject {
        device.checkIns++
        device.lastCheckIn = status
        val commands = JSONArray()
        while (device.queue.isNotEmpty()) {
            val cmd = device.queue.removeFirst()
            if (cmd.optString("command") == "exit_lost_mode") device.lost = false
            commands.put(cmd)
        }
        val installed = status.optJSONArray("installed_apps") ?: JSONArray()
        val installedSet = (0 until installed.length()).map { installed.getString(it) }.toSet()
        val required = policy.optJSONArray("required_apps") ?: JSONArray()
        val violations = JSONArray()
        for (i in 0 until required.length()) {
            val pkg = required.getString(i)
            if (pkg !in installedSet) {
                violations.put(
                    JSONObject().put("rule", "required_app").put("message", "Required app $pkg is not installed")
                        .put("severity", "high"),
                )
            }
        }
        return JSONObject()
            .put("policy", policy)
            .put("commands", commands)
            .put(
                "compliance",
                JSONObject().put("status", if (violations.length() == 0) "compliant" else "non_compliant")
                    .put("violations", violations),
            )
            .put("retired", device.retired)
            .put("lost_mode", JSONObject().put("active", device.lost).put("message", device.lostMessage ?: ""))
    }

    private fun queueCommand(body: JSONObject): Pair<Int, Any> {
        val device = devices[body.optString("device_key")] ?: return error(404, "Unknown device")
        val id = nextId.getAndIncrement()
        device.queue.addLast(
            JSONObject().put("id", id).put("command", body.optString("command"))
                .put("payload", body.optJSONObject("payload") ?: JSONObject()),
        )
        publish(device.key)
        return 200 to JSONObject().put("id", id)
    }

    private fun publish(key: String) {
        if (broker.isNullOrBlank()) return
        try {
            val client = MqttClient(broker, "stub-${UUID.randomUUID().toString().take(8)}", MemoryPersistence())
            client.connect()
            client.publish("school-mdm/devices/$key/sync", MqttMessage("sync".toByteArray()).apply { qos = 1 })
            client.disconnect()
            client.close()
        } catch (e: Exception) {
            System.err.println("stub: MQTT publish failed: ${e.message}")
        }
    }

    private fun describe(d: Device) = JSONObject()
        .put("device_key", d.key)
        .put("retired", d.retired)
        .put("lost", d.lost)
        .put("lost_message", d.lostMessage)
        .put("pending_commands", JSONArray(d.queue.toList()))
        .put("results", d.results)
        .put("locations", d.locations)
        .put("check_ins", d.checkIns)
        .put("last_check_in", d.lastCheckIn)

    companion object {
        /** args: port, comma-separated enrollment tokens, optional MQTT broker (tcp://host:1883). */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = StubServer(args.getOrElse(0) { "8080" }.toInt(), args.getOrElse(1) { "demo-token" }.split(',').toSet(), args.getOrNull(2))
            stub.start()
            println("stub MDM server on http://127.0.0.1:${stub.port} (tokens ${args.getOrElse(1) { "demo-token" }})")
        }
    }
}
