/*
 * Holds the agent's screen state in one immutable AgentUiState flow and offers the actions behind
 * it: refresh, sync, enrollment, clipboard copy, diagnostics export, PIN check and health check.
 * refresh gathers preferences, device status, stored history and the last week of telemetry, then
 * copies them into the state in a single update. sync and enroll share the syncing flag as a
 * guard, so only one of them runs at a time. Each of them runs PolicyEngine.syncNow on the IO
 * dispatcher, starts the scheduler on success, and then calls refresh.
 */
package com.tortatra.mdm.ui.viewmodel

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.tortatra.mdm.AgentEventLog
import com.tortatra.mdm.AgentSyncScheduler
import com.tortatra.mdm.ApiClient
import com.tortatra.mdm.CommandHistoryStore
import com.tortatra.mdm.DeviceStatusProvider
import com.tortatra.mdm.InstalledAppsHelper
import com.tortatra.mdm.MdmPrefs
import com.tortatra.mdm.NetworkMonitor
import com.tortatra.mdm.PolicyEngine
import com.tortatra.mdm.data.AgentDatabase

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONArray
import org.json.JSONObject

class AgentViewModel(app: Application) : AndroidViewModel(app) {
    private val context = app.applicationContext
    private val db = AgentDatabase.get(context)

    /**
     * Only this class writes the state; the UI reads the read-only view below, and every change
     * goes through update with copy, so untouched fields keep their values.
     */
    private val _state = MutableStateFlow(AgentUiState())
    val state: StateFlow<AgentUiState> = _state.asStateFlow()

    init {
        // Loads the state once at creation, so the first collector sees real data shortly after
        // the initial defaults.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val snapshotResult = DeviceStatusProvider.snapshot(context)
            val violations = parseViolations(MdmPrefs.getComplianceViolationsJson(context))
            val required = parseRequired(MdmPrefs.getRequiredAppsJson(context))
            val lastConnected = MdmPrefs.getMqttLastConnectedAt(context)
            // A timestamp of 0 or less means no connection was recorded, so the label shows a dash
            // instead of a time.
            val lastConnectedLabel = if (lastConnected > 0) {
                formatTime(lastConnected)
            } else {
                "—"
            }

            // Telemetry samples from the last 7 days
            val telemetry = withContext(Dispatchers.IO) {
                // 7 days is 604,800,000 ms, so only samples newer than now minus that are read,
                // and only the database query leaves the main dispatcher.
                db.telemetryDao().since(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000)
            }

            _state.update { old ->
                old.copy(
                    enrolled = MdmPrefs.isEnrolledForUi(context),
                    retired = MdmPrefs.isRetired(context),
                    lostModeActive = MdmPrefs.isLostModeActive(context),
                    lostModeMessage = MdmPrefs.getLostModeMessage(context),
                    online = NetworkMonitor.isOnline(context),
                    snapshot = snapshotResult,
                    complianceStatus = MdmPrefs.getComplianceStatus(context),
                    violations = violations,
                    apps = InstalledAppsHelper.loadAll(context),
                    requiredPackages = required,
                    commands = CommandHistoryStore.entries(context),
                    events = AgentEventLog.entries(context),
                    telemetryBattery = telemetry.mapNotNull { it.batteryPercent },
                    mqttConnected = (lastConnected > 0 && System.currentTimeMillis() - lastConnected < 5 * 60 * 1000),
                    mqttLastConnected = lastConnectedLabel
                )
            }
            // Launches its own coroutine, so the update check never delays the state update above.
            checkAgentUpdate()
        }
    }

    fun sync(onComplete: ((Boolean) -> Unit)? = null) {
        // The check and the set both happen on the caller's thread before the launch; a second
        // call made while a sync runs returns without calling onComplete.
        if (_state.value.syncing) return
        _state.update { it.copy(syncing = true) }
        viewModelScope.launch(Dispatchers.IO) {
            val ok = PolicyEngine(context).syncNow()
            if (ok) {
                AgentSyncScheduler.ensureStarted(context)
            }
            refresh()
            _state.update {
                it.copy(syncing = false, toastMessage = if (ok) "Sync completed" else "Sync failed")
            }
            // Runs on an IO thread, not the main thread.
            onComplete?.invoke(ok)
        }
    }

    fun syncIfStale() {
        if (!MdmPrefs.isEnrolledForUi(context) || _state.value.syncing) return
        val lastSync = MdmPrefs.getLastSyncAt(context)
        // 300,000 ms. If lastSync is 0, the difference is far above this, so a sync starts.
        val staleAfterMs = 5 * 60 * 1000
        if (System.currentTimeMillis() - lastSync > staleAfterMs) {
            sync()
        }
    }

    fun enroll(serverUrl: String, token: String, onComplete: (Boolean) -> Unit) {
        // When offline, the URL and token are not saved, and the error goes to both the toast and
        // the enrollment error field.
        if (!NetworkMonitor.isOnline(context)) {
            _state.update {
                it.copy(
                    toastMessage = "No internet connection",
                    enrollmentError = "No internet connection"
                )
            }
            onComplete(false)
            return
        }

        // Saved before the busy check, so a call rejected because a sync is running still stores
        // the new URL and token.
        MdmPrefs.setServerUrl(context, serverUrl)
        MdmPrefs.setEnrollmentToken(context, token)

        if (_state.value.syncing) {
            onComplete(false)
            return
        }
        _state.update { it.copy(syncing = true, enrollmentError = null) }

        viewModelScope.launch(Dispatchers.IO) {
            // Registration runs only once. An already registered device skips straight to the
            // policy sync with the stored credentials.
            if (!MdmPrefs.isRegistered(context)) {
                val key = MdmPrefs.getOrCreateDeviceKey(context)
                val result = ApiClient.register(serverUrl, key, token)
                if (!result.ok) {
                    val msg = result.errorMessage ?: "Registration failed"
                    refresh()
                    _state.update {
                        it.copy(syncing = false, toastMessage = msg, enrollmentError = msg)
                    }
                    onComplete(false)
                    return@launch
                }
                // The secret is stored only when the server returned one, but the device is marked
                // registered either way.
                result.deviceSecret?.let { MdmPrefs.setDeviceSecret(context, it) }
                MdmPrefs.setRegistered(context, true)
                MdmPrefs.setMqttBroker(context, deriveMqttBroker(serverUrl))
            }

            val ok = PolicyEngine(context).syncNow()
            if (ok) {
                AgentSyncScheduler.ensureStarted(context)
            }
            refresh()
            // On failure this prefers an enrollment error already in the state, and otherwise
            // falls back to a generic message.
            val msg = if (ok) "Enrollment completed" else _state.value.enrollmentError ?: "Sync failed"
            _state.update {
                it.copy(
                    syncing = false,
                    toastMessage = if (ok) "Enrollment completed" else msg,
                    enrollmentError = if (ok) null else (it.enrollmentError ?: "Sync failed — check Settings → Diagnostics")
                )
            }
            onComplete(ok)
        }
    }

    /**
     * Keeps only the host of the server URL and always uses port 1883, so the URL's own port and
     * path are dropped. A string that yields no host, such as "host:8080" (parsed as a scheme), or
     * that throws, falls back to the loopback address.
     */
    private fun deriveMqttBroker(serverUrl: String): String {
        return try {
            val host = URI(serverUrl).host ?: "127.0.0.1"
            "tcp://$host:1883"
        } catch (_: Exception) {
            "tcp://127.0.0.1:1883"
        }
    }

    fun clearRetiredAndReenroll(serverUrl: String, token: String, onComplete: (Boolean) -> Unit) {
        // Enrollment data is cleared and the retired flag reset before enroll runs, so enroll
        // starts from a non-retired state.
        MdmPrefs.clearEnrollment(context)
        MdmPrefs.setRetired(context, false)
        enroll(serverUrl, token, onComplete)
    }

    fun copyText(label: String, value: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, value))
        _state.update { it.copy(toastMessage = "Copied to clipboard") }
    }

    fun clearToast() {
        _state.update { it.copy(toastMessage = null) }
    }

    fun showEnrollmentError(message: String) {
        _state.update { it.copy(toastMessage = message, enrollmentError = message) }
    }

    fun exportDiagnostics(): String {
        // Falls back to a fresh snapshot when refresh has not yet filled one in; the result is
        // JSON indented by 2 spaces.
        val snap = _state.value.snapshot ?: DeviceStatusProvider.snapshot(context)
        return JSONObject()
            .put("device_key", snap.deviceKey)
            .put("agent_version", snap.agentVersion)
            .put("device_owner", snap.deviceOwner)
            .put("enrolled", snap.enrolled)
            .put("server_url", snap.serverUrl)
            .put("compliance", _state.value.complianceStatus)
            .put("network", NetworkMonitor.networkType(context))
            .put("wifi_ssid", NetworkMonitor.wifiSsid(context))
            .toString(2)
    }

    fun verifyPin(pin: String): Boolean {
        val saved = MdmPrefs.getAgentPin(context)
        // A null or blank stored PIN accepts any input, including an empty one.
        return saved.isNullOrBlank() || saved == pin
    }

    private fun checkAgentUpdate() {
        // Without a stored server URL, no request is made.
        val base = MdmPrefs.getServerUrl(context) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            ApiClient.fetchAgentVersion(base)?.let { info ->
                if (info.versionCode > 23) {
                    _state.update {
                        it.copy(
                            agentUpdateAvailable = true,
                            agentUpdateInfo = "v${info.versionName} available: ${info.changelog}"
                        )
                    }
                }
            }
        }
    }

    /**
     * Blocks the caller's thread, since pingHealth makes a network request directly; the server
     * line appears only when a URL is stored.
     */
    fun runHealthCheck(): String {
        val base = MdmPrefs.getServerUrl(context)
        val lines = mutableListOf<String>()
        lines.add("Device owner: ${PolicyEngine(context).isDeviceOwner()}")
        lines.add("Network: ${if (NetworkMonitor.isOnline(context)) "Online" else "Offline"}")
        lines.add("Enrolled: ${MdmPrefs.isEnrolledForUi(context)}")
        if (!base.isNullOrBlank()) {
            lines.add("Server health: ${if (pingHealth(base)) "OK" else "Failed"}")
        }
        lines.add("Last sync: ${_state.value.snapshot?.lastSyncLabel ?: "—"}")
        return lines.joinToString("\n")
    }

    private fun pingHealth(serverUrl: String): Boolean {
        return try {
            // The path is appended to the stored URL as given, so a trailing slash in the URL
            // yields a double slash.
            val url = URL("$serverUrl/api/public/health")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.requestMethod = "GET"
            // Any status outside 200..299, or any exception such as a timeout after 8000 ms of
            // connecting, counts as a failed check.
            val ok = conn.responseCode in 200..299
            conn.disconnect()
            ok
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Missing rule or message fields become empty strings, and severity defaults to "warning". Any
     * malformed element or invalid JSON discards the whole list.
     */
    private fun parseViolations(json: String): List<ApiClient.ComplianceViolation> {
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                ApiClient.ComplianceViolation(
                    rule = obj.optString("rule"),
                    message = obj.optString("message"),
                    severity = obj.optString("severity", "warning")
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parseRequired(json: String): Set<String> {
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    private fun formatTime(ts: Long): String {
        // 24-hour hours and minutes only, with no date, so a connection from a previous day shows
        // just its time.
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        return fmt.format(Date(ts))
    }
}
