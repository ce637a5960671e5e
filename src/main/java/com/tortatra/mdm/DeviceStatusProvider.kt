/*
 * Builds a fresh Snapshot for display on every call by combining stored enrollment and sync state
 * from MdmPrefs, the device-owner check from PolicyEngine, the sticky battery broadcast, data
 * partition sizes, build fields and the lock task state. Nothing is cached, so each call repeats
 * every query. The banner level and message come from enrollment, the last sync result, owner
 * status and sync age.
 */
package com.tortatra.mdm

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Snapshot of live device status and metrics. */
object DeviceStatusProvider {

    enum class BannerLevel { OK, WARN, ERROR }

    data class Snapshot(
        val bannerLevel: BannerLevel,
        val bannerMessage: String,
        val enrolled: Boolean,
        val deviceOwner: Boolean,
        val batteryPercent: Int?,
        val storageFreeMb: Long?,
        val storageTotalMb: Long?,
        val kioskPackage: String?,
        val agentVersion: String,
        val agentVersionCode: Int,
        val serverUrl: String?,
        val lastSyncLabel: String,
        val deviceKey: String,
        val serialNumber: String?,
        val model: String?,
        val androidVersion: String?,
        val mdmServiceRunning: Boolean,
        val kioskActive: Boolean,
    )

    fun snapshot(context: Context): Snapshot {
        val engine = PolicyEngine(context)
        /**
         * A device counts as enrolled only if it is registered and has a non-blank server URL.
         */
        val enrolled = MdmPrefs.isRegistered(context) &&
            !MdmPrefs.getServerUrl(context).isNullOrBlank()
        val deviceOwner = engine.isDeviceOwner()
        val lastSyncAt = MdmPrefs.getLastSyncAt(context)
        val lastSyncOk = MdmPrefs.getLastSyncOk(context)
        /**
         * Never having synced counts as stale, as does a last sync more than 24 hours ago; a sync
         * 25 hours ago is stale, one 23 hours ago is not.
         */
        val stale = lastSyncAt <= 0L ||
            System.currentTimeMillis() - lastSyncAt > TimeUnit.HOURS.toMillis(24)

        /**
         * Order sets priority: not being enrolled or a failed last sync gives ERROR even for a
         * device owner; only after those checks do missing owner status or staleness give WARN.
         */
        val bannerLevel = when {
            !enrolled -> BannerLevel.ERROR
            !lastSyncOk -> BannerLevel.ERROR
            !deviceOwner || stale -> BannerLevel.WARN
            else -> BannerLevel.OK
        }
        val bannerMessage = when (bannerLevel) {
            BannerLevel.OK -> context.getString(R.string.status_managed_secure)
            BannerLevel.WARN -> context.getString(R.string.status_needs_attention)
            // ERROR reuses the needs-attention text unless the device is not enrolled.
            BannerLevel.ERROR -> if (!enrolled) {
                context.getString(R.string.status_not_enrolled)
            } else {
                context.getString(R.string.status_needs_attention)
            }
        }

        /**
         * Passing a null receiver registers nothing and just returns the last sticky battery
         * intent, which can be null.
         */
        val batteryIntent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        )
        val batteryPercent = batteryIntent?.let { intent ->
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer division truncates: level 37 with scale 50 gives 74; missing extras (-1) or
            // a zero scale give null.
            if (level >= 0 && scale > 0) level * 100 / scale else null
        }

        val stat = StatFs(Environment.getDataDirectory().path)
        /**
         * Sizes are for the data partition, divided by 1 MiB with truncation; free space is the
         * amount available to apps.
         */
        val storageFreeMb = stat.availableBytes / (1024 * 1024)
        val storageTotalMb = stat.totalBytes / (1024 * 1024)

        val lastSyncLabel = if (lastSyncAt <= 0L) {
            context.getString(R.string.never_synced)
        } else {
            val formatted = SimpleDateFormat(
                "yyyy-MM-dd HH:mm",
                Locale.getDefault(),
            ).format(Date(lastSyncAt))
            // A failed last sync keeps its time label but gets a " (failed)" suffix.
            formatted + if (lastSyncOk) "" else " (failed)"
        }

        /**
         * Kiosk counts as active in any lock task state other than none, so screen pinning is
         * reported the same as full lock task mode.
         */
        return Snapshot(
            bannerLevel = bannerLevel,
            bannerMessage = bannerMessage,
            enrolled = enrolled,
            deviceOwner = deviceOwner,
            batteryPercent = batteryPercent,
            storageFreeMb = storageFreeMb,
            storageTotalMb = storageTotalMb,
            kioskPackage = MdmPrefs.getKioskPackage(context),
            agentVersion = "3.0.1",
            agentVersionCode = 23,
            serverUrl = MdmPrefs.getServerUrl(context),
            lastSyncLabel = lastSyncLabel,
            deviceKey = MdmPrefs.getOrCreateDeviceKey(context),
            // Only the device owner may read the serial number; anyone else gets null.
            serialNumber = if (deviceOwner) {
                // A SecurityException becomes a null serial rather than failing the whole
                // snapshot.
                try { Build.getSerial() } catch (_: SecurityException) { null }
            } else {
                null
            },
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            mdmServiceRunning = MqttSyncService.running,
            kioskActive = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE,
        )
    }
}
