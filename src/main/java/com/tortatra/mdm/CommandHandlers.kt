/*
 * Runs remote management commands from the backend and turns each outcome into a Result. handle
 * first checks that the app is device owner, then switches on the command name and sends the JSON
 * payload to a small private helper. Most helpers read a field or two, reject blank input, and
 * make one DevicePolicyManager, Settings or AudioManager call. The report commands return their
 * data as a string in Result.reason. Apart from the MdmPrefs writes for the PIN and lost mode, the
 * object keeps no state between calls.
 */
package com.tortatra.mdm

import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * Executes remote commands dispatched by the backend.
 * Each command maps to DevicePolicyManager APIs (Device Owner required).
 */
object CommandHandlers {

    private const val TAG = "CommandHandlers"

    /**
     * reason holds either the failure text or, on success, the report body (battery or storage
     * JSON, app inventory, logs). async marks a command whose output is not ready when handle
     * returns.
     */
    data class Result(val success: Boolean, val reason: String? = null, val async: Boolean = false)

    fun handle(
        context: Context,
        dpm: DevicePolicyManager,
        admin: ComponentName,
        cmd: ApiClient.Command,
        policy: ApiClient.Policy?,
    ): Result {
        /**
         * The check runs before anything else, so every command fails with "Not device owner" when
         * the app is not device owner, even ping_device.
         */
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            return Result(false, "Not device owner")
        }
        /**
         * org.json optString returns an empty string for a missing key, so the helpers test
         * isBlank rather than null.
         */
        val p = cmd.payload
        return when (cmd.command) {
            "ping_device" -> Result(true)

            "report_battery" -> Result(true, batteryReport(context))
            "report_storage" -> Result(true, storageReport(context))

            "refresh_wifi" -> {
                // If policy or its wifiProfiles is null, nothing is applied and the command still
                // reports success.
                policy?.wifiProfiles?.let { WifiPolicyHelper.applyProfiles(context, it) }
                Result(true)
            }

            "clear_agent_pin" -> {
                MdmPrefs.setAgentPin(context, null)
                Result(true)
            }

            "exit_lost_mode" -> {
                // The local flag and message are cleared first. Below API P only these prefs
                // change and the lock-screen text is left as it is.
                MdmPrefs.setLostModeActive(context, false)
                MdmPrefs.setLostModeMessage(context, null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    dpm.setDeviceOwnerLockScreenInfo(admin, null)
                }
                Result(true)
            }

            "suspend_app" -> suspendApp(dpm, admin, p.optString("package_name"), true)
            "unsuspend_app" -> suspendApp(dpm, admin, p.optString("package_name"), false)
            "block_uninstall" -> blockUninstall(dpm, admin, p.optString("package_name"), true)
            "allow_uninstall" -> blockUninstall(dpm, admin, p.optString("package_name"), false)
            "set_managed_config" -> setManagedConfig(dpm, admin, p)
            "enable_camera" -> camera(dpm, admin, false)
            "disable_camera" -> camera(dpm, admin, true)
            "enable_screen_capture" -> screenCapture(dpm, admin, false)
            "disable_screen_capture" -> screenCapture(dpm, admin, true)
            "set_brightness" -> setBrightness(context, p.optInt("level", 128))
            "set_volume" -> setVolume(context, p)
            "add_restriction" -> restriction(dpm, admin, p.optString("restriction"), true)
            "clear_restriction" -> restriction(dpm, admin, p.optString("restriction"), false)
            "reset_device_password" -> {
                // A missing or blank password takes the clear path, and require_entry is read but
                // used only when a password is set.
                val pw = p.optString("password", "").ifBlank { null }
                val requireEntry = p.optBoolean("require_entry", false)
                if (pw == null) {
                    ResetPasswordHelper.clearPassword(context, dpm, admin)
                } else {
                    ResetPasswordHelper.resetPassword(context, dpm, admin, pw, requireEntry)
                }
            }
            "disable_device_lock" -> ResetPasswordHelper.disableDeviceLock(context, dpm, admin)
            "set_keyguard_disabled" -> keyguard(dpm, admin, p.optBoolean("disabled", false))
            "send_message" -> sendMessage(context, dpm, admin, p)
            "set_auto_time_required" -> autoTime(dpm, admin, p.optBoolean("required", true))
            "set_system_update_policy" -> systemUpdatePolicy(dpm, admin, p)
            "set_always_on_vpn" -> alwaysOnVpn(dpm, admin, p)
            "clear_always_on_vpn" -> clearVpn(dpm, admin)
            "set_organization_branding" -> branding(dpm, admin, p)
            "enable_security_logging" -> securityLogging(dpm, admin, p.optBoolean("enabled", true))
            "retrieve_security_logs" -> retrieveSecurityLogs(context, dpm, admin)
            "collect_logs" -> collectLogs(context, p.optInt("lines", 500))
            "request_bugreport" -> requestBugreport(dpm, admin)
            "hide_app" -> hideApp(dpm, admin, p.optString("package_name"), true)
            "show_app" -> hideApp(dpm, admin, p.optString("package_name"), false)
            "export_app_inventory" -> Result(true, InstalledAppsHelper.toJsonArray(InstalledAppsHelper.loadAll(context)).toString())
            else -> Result(false, "Unknown command")
        }
    }

    private fun suspendApp(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        pkg: String,
        suspend: Boolean,
    ): Result {
        // A blank name is rejected before the call. The single package goes in a one-element array
        // because setPackagesSuspended takes a list.
        if (pkg.isBlank()) return Result(false, "Missing package_name")
        dpm.setPackagesSuspended(admin, arrayOf(pkg), suspend)
        return Result(true)
    }

    private fun hideApp(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        pkg: String,
        hide: Boolean,
    ): Result {
        if (pkg.isBlank()) return Result(false, "Missing package_name")
        dpm.setApplicationHidden(admin, pkg, hide)
        return Result(true)
    }

    private fun blockUninstall(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        pkg: String,
        block: Boolean,
    ): Result {
        if (pkg.isBlank()) return Result(false, "Missing package_name")
        dpm.setUninstallBlocked(admin, pkg, block)
        return Result(true)
    }

    private fun setManagedConfig(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        p: JSONObject,
    ): Result {
        // The return inside ifBlank leaves setManagedConfig itself, so nothing reaches
        // DevicePolicyManager without a package name.
        val pkg = p.optString("package_name").ifBlank { return Result(false, "Missing package_name") }
        // A missing or non-object config gives an empty Bundle, which is still sent for the
        // package.
        val cfg = p.optJSONObject("config") ?: JSONObject()
        val bundle = Bundle()
        // Every value is stored as a string through optString, so {"max":5} becomes "max" -> "5",
        // and a nested object becomes its JSON text.
        cfg.keys().forEach { key ->
            bundle.putString(key, cfg.optString(key))
        }
        dpm.setApplicationRestrictions(admin, pkg, bundle)
        return Result(true)
    }

    private fun sendMessage(
        context: Context,
        dpm: DevicePolicyManager,
        admin: ComponentName,
        p: JSONObject,
    ): Result {
        val msg = p.optString("message")
        if (msg.isBlank()) return Result(false, "Missing message")
        // The toast appears at once. On API P and later the text also stays as lock-screen info
        // until exit_lost_mode sets it back to null.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dpm.setDeviceOwnerLockScreenInfo(admin, msg)
        }
        return Result(true)
    }

    private fun camera(dpm: DevicePolicyManager, admin: ComponentName, disabled: Boolean): Result {
        dpm.setCameraDisabled(admin, disabled)
        return Result(true)
    }

    private fun screenCapture(dpm: DevicePolicyManager, admin: ComponentName, disabled: Boolean): Result {
        dpm.setScreenCaptureDisabled(admin, disabled)
        return Result(true)
    }

    private fun setBrightness(context: Context, level: Int): Result {
        return try {
            // The level is clamped to the valid brightness range, so 0 becomes 1, 300 becomes 255,
            // and a missing level uses the default of 128 from handle. A refused settings write is
            // caught and returned as a failure with its message.
            val v = level.coerceIn(1, 255)
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, v)
            Result(true)
        } catch (e: Exception) {
            Result(false, e.message)
        }
    }

    private fun setVolume(context: Context, p: JSONObject): Result {
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Any stream name other than ring or alarm, or none at all, selects the music stream.
            val stream = when (p.optString("stream", "media")) {
                "ring" -> AudioManager.STREAM_RING
                "alarm" -> AudioManager.STREAM_ALARM
                else -> AudioManager.STREAM_MUSIC
            }
            // Integer maths turns the percentage into an index. With max 15, level 50 gives 750 /
            // 100 = 7, and level 150 gives 22, which is clamped to 15. Flag 0 changes the volume
            // without showing the volume UI.
            val max = am.getStreamMaxVolume(stream)
            // "level" is a percentage of the stream's maximum volume
            val idx = (p.optInt("level", 50) * max / 100).coerceIn(0, max)
            am.setStreamVolume(stream, idx, 0)
            Result(true)
        } catch (e: Exception) {
            Result(false, e.message)
        }
    }

    private fun restriction(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        key: String,
        enable: Boolean,
    ): Result {
        if (key.isBlank()) return Result(false, "Missing restriction")
        // The key goes straight to the platform as a user-restriction name, and both directions
        // use the same validated string.
        if (enable) dpm.addUserRestriction(admin, key) else dpm.clearUserRestriction(admin, key)
        return Result(true)
    }

    private fun keyguard(dpm: DevicePolicyManager, admin: ComponentName, disabled: Boolean): Result {
        dpm.setKeyguardDisabled(admin, disabled)
        return Result(true)
    }

    private fun autoTime(dpm: DevicePolicyManager, admin: ComponentName, required: Boolean): Result {
        dpm.setAutoTimeRequired(admin, required)
        return Result(true)
    }

    private fun systemUpdatePolicy(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        p: JSONObject,
    ): Result {
        // An unknown or missing policy_type falls back to automatic install.
        val type = p.optString("policy_type", "automatic")
        val policy = when (type) {
            "postpone" -> SystemUpdatePolicy.createPostponeInstallPolicy()
            // Bounds are minutes after midnight; the default window is 01:00-05:00.
            "window" -> SystemUpdatePolicy.createWindowedInstallPolicy(
                p.optInt("window_start", 60),
                p.optInt("window_end", 300),
            )
            else -> SystemUpdatePolicy.createAutomaticInstallPolicy()
        }
        // Window bounds are passed through without checks, so values that
        // createWindowedInstallPolicy rejects throw out of this method and are not turned into a
        // failed Result.
        dpm.setSystemUpdatePolicy(admin, policy)
        return Result(true)
    }

    private fun alwaysOnVpn(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        p: JSONObject,
    ): Result {
        val pkg = p.optString("package_name").ifBlank { return Result(false, "Missing package_name") }
        // With lockdown false the VPN stays always-on, but apps may reach the network while it is
        // not connected.
        dpm.setAlwaysOnVpnPackage(admin, pkg, p.optBoolean("lockdown", false))
        return Result(true)
    }

    private fun clearVpn(dpm: DevicePolicyManager, admin: ComponentName): Result {
        // A null package turns off the always-on VPN.
        dpm.setAlwaysOnVpnPackage(admin, null, false)
        return Result(true)
    }

    private fun branding(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        p: JSONObject,
    ): Result {
        // Each field is set only when it is not blank, so fields left out keep their current
        // values. A payload with none of them still succeeds.
        p.optString("org_name").takeIf { it.isNotBlank() }?.let { dpm.setOrganizationName(admin, it) }
        p.optString("short_message").takeIf { it.isNotBlank() }?.let { dpm.setShortSupportMessage(admin, it) }
        p.optString("long_message").takeIf { it.isNotBlank() }?.let { dpm.setLongSupportMessage(admin, it) }
        return Result(true)
    }

    private fun securityLogging(dpm: DevicePolicyManager, admin: ComponentName, enabled: Boolean): Result {
        dpm.setSecurityLoggingEnabled(admin, enabled)
        return Result(true)
    }

    private fun collectLogs(context: Context, lines: Int): Result {
        return try {
            // The count is clamped, so 10 becomes 50 and 9000 becomes 5000. With -d logcat dumps
            // the buffer and exits instead of streaming, and -t keeps only the last count lines.
            val count = lines.coerceIn(50, 5000)
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", count.toString()))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val sb = StringBuilder()
            try {
                while (true) {
                    val line = reader.readLine() ?: break
                    sb.append(line).append('\n')
                }
            } finally {
                reader.close()
                // Ends the process and closes its other streams, whether or not the read failed.
                process.destroy()
            }
            // The output is cut to the first 65,536 characters, counted in chars rather than
            // bytes.
            Result(true, sb.toString().take(64 * 1024))
        } catch (e: Exception) {
            Result(false, e.message)
        }
    }

    private fun requestBugreport(dpm: DevicePolicyManager, admin: ComponentName): Result {
        dpm.requestBugreport(admin)
        // The platform produces the bug report later, so success here only means the request was
        // made, and async tells the caller to expect the output separately.
        return Result(true, async = true)
    }

    private fun batteryReport(context: Context): String {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // The capacity property is the remaining charge as an integer percentage, sent as
        // {"level": n}.
        return JSONObject().put("level", level).toString()
    }

    private fun storageReport(context: Context): String {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Integer division rounds down to whole MiB, so 1,572,864 bytes is reported as 1.
        val free = stat.availableBytes / (1024 * 1024)
        val total = stat.totalBytes / (1024 * 1024)
        return JSONObject().put("free_mb", free).put("total_mb", total).toString()
    }

    private fun retrieveSecurityLogs(
        context: Context,
        dpm: DevicePolicyManager,
        admin: ComponentName,
    ): Result {
        // A null result from the platform, for example when no logs are ready, is reported as
        // success with an empty JSON array rather than as an error.
        val events = dpm.retrieveSecurityLogs(admin) ?: return Result(true, "[]")
        val arr = JSONArray()
        // Only each event's tag and nanosecond timestamp are exported, and the event data is
        // dropped.
        for (ev in events) {
            arr.put(
                JSONObject()
                    .put("tag", ev.tag)
                    .put("time", ev.timeNanos),
            )
        }
        return Result(true, arr.toString())
    }
}
