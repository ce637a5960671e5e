package com.tortatra.mdm

import android.app.ActivityManager
import android.content.Context
import android.content.Intent

/**
 * Escape hatch for device owner: broadcasts [ACTION_EXIT_KIOSK] within the app, stops the
 * watchdog service, and brings the current top activity back to front.
 */
object KioskExitHelper {

    const val ACTION_EXIT_KIOSK = "com.tortatra.mdm.EXIT_KIOSK"

    fun requestExitKiosk(context: Context) {
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(Intent(ACTION_EXIT_KIOSK).setPackage(context.packageName))
        context.stopService(Intent(context, KioskService::class.java))

        // A failed relaunch is ignored, because the broadcast and the service stop have already
        // run.
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // On newer Android versions getRunningTasks returns only the caller's own tasks.
            val top = am.getRunningTasks(1).firstOrNull()?.topActivity?.className
            if (top != null) {
                context.startActivity(
                    Intent().setClassName(context.packageName, top)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        } catch (_: Exception) {
        }
    }
}
