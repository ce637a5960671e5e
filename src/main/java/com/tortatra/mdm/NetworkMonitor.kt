package com.tortatra.mdm

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager

/** Connectivity state for the UI and diagnostics. */
object NetworkMonitor {

    private fun activeNetwork(context: Context): NetworkInfo? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo
    }

    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean = activeNetwork(context)?.isConnected == true

    /** WIFI, MOBILE, ETHERNET... or "none". */
    @Suppress("DEPRECATION")
    fun networkType(context: Context): String = activeNetwork(context)?.typeName ?: "none"

    /** The SSID without quotes, or null when there is none or it is hidden from the app. */
    fun wifiSsid(context: Context): String? {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val ssid = wm.connectionInfo?.ssid?.trim('"') ?: return null
        return ssid.takeUnless { it.isBlank() || it == WifiManager.UNKNOWN_SSID }
    }
}
