/*
 * Runs one check-in with the server and carries out its result as device owner. syncNow wraps
 * runSync. runSync registers on first use, provisions the reset-password token, posts a status
 * snapshot, applies the reply to MdmPrefs and services, runs each command on the main thread and
 * reports it back, then stores a telemetry sample. Registration comes first because the sync call
 * needs the secret it stores. State shared with the UI and other components goes through MdmPrefs,
 * AgentEventLog and CommandHistoryStore.
 */
package com.tortatra.mdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.tortatra.mdm.data.AgentDatabase
import com.tortatra.mdm.data.TelemetrySampleEntity
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** Syncs policy and commands with the MDM server and applies them as device owner. */
class PolicyEngine(context: Context) {

    /**
     * Only the application context is kept, so an engine built from an activity does not hold that
     * activity.
     */
    private val context = context.applicationContext
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(context, AdminReceiver::class.java)

    /**
     * Checked on each call rather than cached, so a change of device owner shows up at once.
     */
    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)

    /** Allows lock task for the kiosk app and this app, then starts the kiosk app in a new task. */
    fun launchKioskApp(pkg: String) {
        // Without device owner the lock-task allowlist is left alone, but the launch is still
        // tried.
        if (isDeviceOwner()) {
            dpm.setLockTaskPackages(admin, arrayOf(pkg, context.packageName))
        }
        val launch = context.packageManager.getLaunchIntentForPackage(pkg)
        if (launch == null) {
            AgentEventLog.error(context, "Kiosk app $pkg has no launch intent")
            return
        }
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Registers when needed, checks in, applies the answer and runs its commands. Blocks on the
     * network, so callers stay off the main thread. The outcome is stored either way.
     */
    fun syncNow(): Boolean {
        // Any exception ends the whole run as failed, including a throwing postCommandResult,
        // which also stops the commands left in that response.
        val ok = try {
            runSync()
            AgentEventLog.info(context, "Sync completed")
            true
        } catch (e: Exception) {
            AgentEventLog.error(context, "Sync failed: ${e.message ?: e.javaClass.simpleName}")
            false
        }
        MdmPrefs.setLastSyncAt(context, System.currentTimeMillis())
        MdmPrefs.setLastSyncOk(context, ok)
        return ok
    }

    private fun runSync() {
        val serverUrl = MdmPrefs.getServerUrl(context)
        if (serverUrl.isNullOrBlank()) throw IllegalStateException("No server URL")
        val key = MdmPrefs.getOrCreateDeviceKey(context)
        // Registration runs only until it succeeds; a failed attempt throws before setRegistered,
        // so the next sync tries again.
        if (!MdmPrefs.isRegistered(context)) {
            val token = MdmPrefs.getEnrollmentToken(context)
            if (token.isNullOrBlank()) throw IllegalStateException("No enrollment token")
            val result = ApiClient.register(serverUrl, key, token)
            if (!result.ok) throw IllegalStateException(result.errorMessage ?: "Registration failed")
            // A 2xx reply without a secret still marks the device registered and keeps any secret
            // already stored.
            result.deviceSecret?.let { MdmPrefs.setDeviceSecret(context, it) }
            MdmPrefs.setRegistered(context, true)
        }
        val secret = MdmPrefs.getDeviceSecret(context)
        // Runs on every sync as device owner; the helper hands the token to the
        // DevicePolicyManager again only when it is new or not active.
        if (isDeviceOwner()) ResetPasswordHelper.ensureTokenProvisioned(context, dpm, admin)

        val snapshot = DeviceStatusProvider.snapshot(context)
        val status = JSONObject()
            .put("battery_percent", snapshot.batteryPercent)
            .put("storage_free_mb", snapshot.storageFreeMb)
            .put("device_owner", snapshot.deviceOwner)
            .put("agent_version_code", snapshot.agentVersionCode)
            .put("installed_apps", JSONArray(InstalledAppsHelper.loadAll(context).map { it.packageName }))
        // Throws on a non-2xx reply, so nothing from this sync is applied and no command runs.
        val response = ApiClient.sync(serverUrl, key, secret, status)
        apply(response, serverUrl, key, secret)

        for (cmd in response.commands) {
            // Recorded as pending before it runs, so a crash during the handler leaves a visible
            // pending entry.
            CommandHistoryStore.recordPending(context, cmd)
            val result = try {
                // The worker thread waits here until the handler returns on the main looper.
                onMainThread { CommandHandlers.handle(context, dpm, admin, cmd, response.policy) }
            } catch (e: Exception) {
                // FutureTask.get wraps a handler's exception in ExecutionException, so its cause
                // holds the real message: a handler throwing SecurityException("denied") gives the
                // reason "denied".
                CommandHandlers.Result(false, e.cause?.message ?: e.message ?: e.javaClass.simpleName)
            }
            // The local history is updated before the server post, so it keeps the result even if
            // the post throws.
            CommandHistoryStore.recordResult(context, cmd.id, result.success, result.reason)
            ApiClient.postCommandResult(serverUrl, key, secret, cmd.id, result.success, result.reason)
            if (result.success) {
                AgentEventLog.info(context, "Command ${cmd.command} completed")
            } else {
                AgentEventLog.error(context, "Command ${cmd.command} failed: ${result.reason}")
            }
        }

        // Reached only after all commands were reported; the prune bound is now minus 604,800,000
        // ms, seven days.
        val now = System.currentTimeMillis()
        runBlocking {
            val dao = AgentDatabase.get(context).telemetryDao()
            dao.insert(TelemetrySampleEntity(batteryPercent = snapshot.batteryPercent, storageFreeMb = snapshot.storageFreeMb, timestamp = now))
            dao.deleteOlderThan(now - TimeUnit.DAYS.toMillis(7))
        }
    }

    /**
     * Compliance, retired and lost-mode flags are written from every reply, null values included;
     * policy fields change only when the reply has a policy.
     */
    private fun apply(response: ApiClient.SyncResponse, serverUrl: String, key: String, secret: String?) {
        MdmPrefs.setComplianceStatus(context, response.complianceStatus)
        MdmPrefs.setComplianceViolationsJson(context, response.violations.toString())
        MdmPrefs.setRetired(context, response.retired)
        response.policy?.let { policy ->
            MdmPrefs.setRequiredAppsJson(context, JSONArray(policy.requiredApps).toString())
            MdmPrefs.setAgentPin(context, policy.agentPin)
            // The kiosk service is started again on each sync while the policy names a package; a
            // policy without one leaves the stored package unchanged.
            policy.kioskPackage?.let { pkg ->
                MdmPrefs.setKioskPackage(context, pkg)
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, KioskService::class.java).putExtra("kiosk_package", pkg),
                )
            }
            val wallpaper = policy.wallpaperUrl
            // Comparing with the last applied URL stops the same wallpaper from loading on each
            // sync; the URL is stored only on success, so a failure is retried next time.
            if (wallpaper != null && wallpaper != MdmPrefs.getAppliedWallpaperUrl(context)) {
                WallpaperHelper.applyFromUrl(context, wallpaper)
                    .onSuccess { MdmPrefs.setAppliedWallpaperUrl(context, wallpaper) }
                    .onFailure { AgentEventLog.error(context, "Wallpaper: ${it.message}") }
            }
        }

        MdmPrefs.setLostModeActive(context, response.lostModeActive)
        if (response.lostModeActive) {
            MdmPrefs.setLostModeMessage(context, response.lostModeMessage)
            if (isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dpm.setDeviceOwnerLockScreenInfo(admin, response.lostModeMessage)
            }
            // postLocation blocks on the network, so it runs on a new thread; a failed report is
            // only logged and does not fail the sync.
            LocationHelper.requestOneShot(context) { lat, lon ->
                if (lat != null && lon != null) {
                    Thread {
                        try {
                            ApiClient.postLocation(serverUrl, key, secret, lat, lon)
                        } catch (e: Exception) {
                            AgentEventLog.error(context, "Location report failed: ${e.message}")
                        }
                    }.start()
                }
            }
        }
    }

    // Handlers may show a toast, which needs a looper: they run on the main thread.
    private fun <T> onMainThread(block: () -> T): T {
        // Posting and waiting from the main thread would deadlock, so the block runs directly
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = FutureTask(block)
        Handler(Looper.getMainLooper()).post(task)
        // Blocks until the main looper has run the task, and rethrows its failure as
        // ExecutionException.
        return task.get()
    }
}
