/*
 * Reports the device's coordinates once through a callback, using GPS when it is enabled and the
 * network provider otherwise. Null latitude and longitude are passed when neither provider is on,
 * when the chosen provider is turned off before a fix arrives, or when any step throws.
 */
package com.tortatra.mdm

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/**
 * One-shot location poll via LocationManager.
 */
object LocationHelper {

    @Suppress("MissingPermission")
    fun requestOneShot(context: Context, callback: (Double?, Double?) -> Unit) {
        try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // GPS wins when both providers are enabled; with neither, the caller gets null, null
            // right away and no listener is registered.
            val provider = when {
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                else -> {
                    callback(null, null)
                    return
                }
            }
            // The listener runs on the main looper, so the callback arrives on the main thread
            // whatever thread called requestOneShot.
            manager.requestSingleUpdate(
                provider,
                object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Unregisters before reporting so this listener stops getting updates once
                        // it has answered.
                        manager.removeUpdates(this)
                        callback(location.latitude, location.longitude)
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    // Turning the chosen provider off while waiting ends the request with null
                    // coordinates.
                    override fun onProviderDisabled(provider: String) {
                        manager.removeUpdates(this)
                        callback(null, null)
                    }
                },
                Looper.getMainLooper(),
            )
        } catch (_: Exception) {
            // A missing location permission or any other failure is reported as null coordinates
            // rather than thrown to the caller.
            callback(null, null)
        }
    }
}
