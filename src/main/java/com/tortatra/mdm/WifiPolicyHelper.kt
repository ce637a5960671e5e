/*
 * Adds Wi-Fi networks from JSON profiles through WifiConfiguration and asks the device to connect
 * to each one. A profile gives ssid, password, security and hidden; security OPEN or NONE means no
 * key, and any other value is set up as WPA pre-shared key. Profiles with a blank ssid are
 * skipped, and failures are logged per profile so later entries still run.
 */
package com.tortatra.mdm

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.util.Log
import org.json.JSONObject

object WifiPolicyHelper {

    private const val TAG = "WifiPolicyHelper"

    fun applyProfiles(context: Context, profiles: List<JSONObject>) {
        if (profiles.isEmpty()) return
        // Returns with no log when the service is absent or is not a WifiManager.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return
        // Tries to switch Wi-Fi on before adding networks; whether the setter took effect is not
        // checked.
        if (!wifiManager.isWifiEnabled) {
            @Suppress("DEPRECATION")
            wifiManager.isWifiEnabled = true
        }
        for (profile in profiles) {
            val ssid = profile.optString("ssid", "").trim()
            if (ssid.isEmpty()) continue
            val password = profile.optString("password", "")
            // Defaults to WPA and is upper-cased, so open, Open and OPEN all take the open branch.
            val security = profile.optString("security", "WPA").uppercase()
            try {
                @Suppress("DEPRECATION")
                val config = WifiConfiguration().apply {
                    // Plain-text SSID and key values are wrapped in double quotes for
                    // WifiConfiguration.
                    SSID = "\"$ssid\""
                    when (security) {
                        "OPEN", "NONE" -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                        else -> {
                            preSharedKey = "\"$password\""
                            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                        }
                    }
                    hiddenSSID = profile.optBoolean("hidden", false)
                }
                @Suppress("DEPRECATION")
                val netId = wifiManager.addNetwork(config)
                // A negative id means the network was not added, and that profile is skipped
                // silently.
                if (netId >= 0) {
                    // Every added profile disconnects, enables and reconnects, so several profiles
                    // cycle the connection once each.
                    @Suppress("DEPRECATION")
                    wifiManager.disconnect()
                    // false keeps the other networks enabled, so every profile stays usable.
                    @Suppress("DEPRECATION")
                    wifiManager.enableNetwork(netId, false)
                    @Suppress("DEPRECATION")
                    wifiManager.reconnect()
                    Log.i(TAG, "Applied WiFi profile: $ssid")
                }
            } catch (e: Exception) {
                Log.w(TAG, "WiFi profile failed for $ssid: ${e.message}")
            }
        }
    }
}
