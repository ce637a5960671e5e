/*
 * Keeps the agent's settings and enrollment state in one private SharedPreferences file, with a
 * getter and setter for each key. Every setter writes with apply(), so later reads in the same
 * process see the new value at once while the disk write finishes in the background. Missing
 * values come back as follows: strings are null or a fixed fallback such as "[]" or "school-mdm",
 * booleans are false, and timestamps are 0. The server URL is normalized when it is written and
 * again when it is read. The reset token is stored as Base64 text, and clearEnrollment drops
 * registration state but keeps the server URL, token and device key.
 */
package com.tortatra.mdm

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.util.UUID

/** Local storage for agent config and enrollment state. */
object MdmPrefs {
    private const val PREFS = "mdm_prefs"

    /**
     * Every accessor calls this each time instead of keeping a field; within one process Android
     * returns the same SharedPreferences instance for a given name.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Creates a random UUID on the first call and stores it, so every later call returns that same
     * key until the app's data is cleared.
     */
    fun getOrCreateDeviceKey(context: Context): String {
        val p = prefs(context)
        return p.getString("device_key", null) ?: run {
            val key = UUID.randomUUID().toString()
            p.edit().putString("device_key", key).apply()
            key
        }
    }

    fun normalizeServerUrl(url: String): String = url.trim().trimEnd('/')

    /**
     * Normalizing on read as well covers a value stored under "server_url" by some path other than
     * setServerUrl.
     */
    fun getServerUrl(context: Context): String? =
        prefs(context).getString("server_url", null)?.let { normalizeServerUrl(it) }

    fun setServerUrl(context: Context, url: String) =
        prefs(context).edit().putString("server_url", normalizeServerUrl(url)).apply()

    fun getEnrollmentToken(context: Context): String? =
        prefs(context).getString("enrollment_token", null)

    fun setEnrollmentToken(context: Context, token: String) =
        prefs(context).edit().putString("enrollment_token", token).apply()

    fun getDeviceSecret(context: Context): String? =
        prefs(context).getString("device_secret", null)

    fun setDeviceSecret(context: Context, secret: String) =
        prefs(context).edit().putString("device_secret", secret).apply()

    fun setRegistered(context: Context, registered: Boolean) =
        prefs(context).edit().putBoolean("registered", registered).apply()

    fun isRegistered(context: Context): Boolean =
        prefs(context).getBoolean("registered", false)

    fun getMqttBroker(context: Context): String? =
        prefs(context).getString("mqtt_broker", null)

    fun setMqttBroker(context: Context, broker: String) =
        prefs(context).edit().putString("mqtt_broker", broker).apply()

    /**
     * "school-mdm" is both the default for a missing key and the fallback for the nullable
     * platform return.
     */
    fun getMqttTopicPrefix(context: Context): String =
        prefs(context).getString("mqtt_topic_prefix", "school-mdm") ?: "school-mdm"

    fun getKioskPackage(context: Context): String? =
        prefs(context).getString("kiosk_package", null)

    fun setKioskPackage(context: Context, packageName: String) =
        prefs(context).edit().putString("kiosk_package", packageName).apply()

    fun getLastSyncAt(context: Context): Long =
        prefs(context).getLong("last_sync_at", 0L)

    fun setLastSyncAt(context: Context, at: Long) =
        prefs(context).edit().putLong("last_sync_at", at).apply()

    fun getLastSyncOk(context: Context): Boolean =
        prefs(context).getBoolean("last_sync_ok", false)

    fun setLastSyncOk(context: Context, ok: Boolean) =
        prefs(context).edit().putBoolean("last_sync_ok", ok).apply()

    /**
     * Returns an empty string when nothing is stored, whereas the compliance and required-apps
     * lists below default to "[]".
     */
    fun getActivityLogJson(context: Context): String =
        prefs(context).getString("activity_log_json", "") ?: ""

    fun setActivityLogJson(context: Context, json: String) =
        prefs(context).edit().putString("activity_log_json", json).apply()

    fun getCommandHistoryJson(context: Context): String =
        prefs(context).getString("command_history_json", "") ?: ""

    fun setCommandHistoryJson(context: Context, json: String) =
        prefs(context).edit().putString("command_history_json", json).apply()

    /**
     * All three must hold: a non-blank server URL, a non-blank enrollment token, and the
     * registered flag. clearEnrollment removes the flag, so this turns false even though the URL
     * and token remain.
     */
    fun isEnrolledForUi(context: Context): Boolean =
        !getServerUrl(context).isNullOrBlank() &&
            !getEnrollmentToken(context).isNullOrBlank() &&
            isRegistered(context)

    fun getComplianceStatus(context: Context): String? =
        prefs(context).getString("compliance_status", null)

    /**
     * Passing null stores a null string, which SharedPreferences treats as removing the key, so
     * the getter returns null again.
     */
    fun setComplianceStatus(context: Context, status: String?) =
        prefs(context).edit().putString("compliance_status", status).apply()

    fun getComplianceViolationsJson(context: Context): String =
        prefs(context).getString("compliance_violations_json", "[]") ?: "[]"

    fun setComplianceViolationsJson(context: Context, json: String) =
        prefs(context).edit().putString("compliance_violations_json", json).apply()

    fun isRetired(context: Context): Boolean =
        prefs(context).getBoolean("retired", false)

    fun setRetired(context: Context, retired: Boolean) =
        prefs(context).edit().putBoolean("retired", retired).apply()

    fun isLostModeActive(context: Context): Boolean =
        prefs(context).getBoolean("lost_mode_active", false)

    fun setLostModeActive(context: Context, active: Boolean) =
        prefs(context).edit().putBoolean("lost_mode_active", active).apply()

    fun getLostModeMessage(context: Context): String? =
        prefs(context).getString("lost_mode_message", null)

    /**
     * A null message removes the key, the same way as the compliance status setter.
     */
    fun setLostModeMessage(context: Context, message: String?) =
        prefs(context).edit().putString("lost_mode_message", message).apply()

    fun getMqttLastConnectedAt(context: Context): Long =
        prefs(context).getLong("mqtt_last_connected_at", 0L)

    fun setMqttLastConnectedAt(context: Context, at: Long) =
        prefs(context).edit().putLong("mqtt_last_connected_at", at).apply()

    fun getAgentPin(context: Context): String? =
        prefs(context).getString("agent_pin", null)

    /**
     * A null PIN removes the stored PIN.
     */
    fun setAgentPin(context: Context, pin: String?) =
        prefs(context).edit().putString("agent_pin", pin).apply()

    /**
     * Malformed Base64 yields null instead of throwing, the same result as a missing key.
     */
    fun getResetPasswordToken(context: Context): ByteArray? =
        prefs(context).getString("reset_password_token", null)?.let { token ->
            try {
                Base64.decode(token, Base64.NO_WRAP)
            } catch (_: Exception) {
                null
            }
        }

    /**
     * NO_WRAP keeps the encoded text on one line, and the getter decodes with the same flag.
     */
    fun setResetPasswordToken(context: Context, token: ByteArray) {
        prefs(context).edit().putString(
            "reset_password_token",
            Base64.encodeToString(token, Base64.NO_WRAP),
        ).apply()
    }

    fun getResetTokenNeedsActivation(context: Context): Boolean =
        prefs(context).getBoolean("reset_token_needs_activation", false)

    fun setResetTokenNeedsActivation(context: Context, needs: Boolean) =
        prefs(context).edit().putBoolean("reset_token_needs_activation", needs).apply()

    fun getAppliedWallpaperUrl(context: Context): String? =
        prefs(context).getString("applied_wallpaper_url", null)

    fun setAppliedWallpaperUrl(context: Context, url: String) =
        prefs(context).edit().putString("applied_wallpaper_url", url).apply()

    fun getRequiredAppsJson(context: Context): String =
        prefs(context).getString("required_apps_json", "[]") ?: "[]"

    fun setRequiredAppsJson(context: Context, json: String) =
        prefs(context).edit().putString("required_apps_json", json).apply()

    /**
     * Removes the registered flag, device secret, retired flag and compliance data in a single
     * edit. The server URL, enrollment token, device key, MQTT settings, lost mode, PIN, reset
     * token and logs all remain.
     */
    fun clearEnrollment(context: Context) {
        prefs(context).edit()
            .remove("registered")
            .remove("device_secret")
            .remove("retired")
            .remove("compliance_status")
            .remove("compliance_violations_json")
            .apply()
    }
}
