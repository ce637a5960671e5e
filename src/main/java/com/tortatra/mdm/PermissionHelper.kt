/*
 * Asks for the notification permission at runtime only where the platform requires it. Below
 * Android 13, or when the permission is already granted, it returns without prompting. Otherwise
 * it opens the system dialog with request code 1001, whose result is delivered to the activity's
 * onRequestPermissionsResult.
 */
package com.tortatra.mdm

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Runtime permission requests. */
object PermissionHelper {
    private const val REQUEST_NOTIFICATIONS = 1001

    /** Requests POST_NOTIFICATIONS on Android 13+ when it is not yet granted. */
    fun requestNotificationPermissionIfNeeded(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_NOTIFICATIONS,
        )
    }
}
