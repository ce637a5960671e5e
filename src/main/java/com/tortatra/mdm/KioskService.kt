/*
 * Foreground service that checks which package is in front every five seconds and relaunches the
 * kiosk app when another app is shown. The watchdog starts in onCreate on the main-thread handler
 * and reposts itself until onDestroy removes it. onStartCommand sets kioskPackage, which each
 * watchdog run reads.
 */
package com.tortatra.mdm

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

class KioskService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds this fallback until onStartCommand assigns a value.
     */
    private var kioskPackage = "com.tortatra.track360"

    private fun getTopPackage(): String? {
        try {
            val u = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            // Picks the package with the latest lastTimeUsed among stats from the last 60 seconds;
            // an empty list yields null.
            val stats = u.queryUsageStats(0, now - 60_000, now)
            return stats?.maxByOrNull { it.lastTimeUsed }?.packageName
        } catch (_: Exception) {
            // Usage stats unavailable: fall back to the running task list
            try {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                return am.getRunningTasks(1).firstOrNull()?.topActivity?.packageName
            } catch (_: Exception) {
                return null
            }
        }
    }

    private val watchdog = object : Runnable {
        override fun run() {
            val top = getTopPackage()
            // Does nothing when the top package is unknown, the kiosk app, or this app, so this
            // app's own screens are never replaced.
            if (top != null && top != kioskPackage && top != packageName) {
                PolicyEngine(this@KioskService).launchKioskApp(kioskPackage)
            }
            // Reposting after each run gives a 5000 ms period.
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Enters the foreground before the first check is posted.
        startForeground(1, buildNotification())
        handler.post(watchdog)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        kioskPackage = intent?.getStringExtra("kiosk_package") ?: MdmPrefs.getKioskPackage(this) ?: "com.tortatra.track360"
        // START_STICKY asks the system to recreate the service after it is killed; a null intent
        // then reads the package from prefs or the fallback.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Removing the callback ends the self-reposting loop.
        handler.removeCallbacks(watchdog)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with the same id does nothing, so it is safe on
        // every call.
        nm.createNotificationChannel(NotificationChannel("mdm_kiosk", "MDM Kiosk", NotificationManager.IMPORTANCE_LOW))
        return NotificationCompat.Builder(this, "mdm_kiosk")
            .setContentTitle(getString(R.string.kiosk_notification))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }
}
