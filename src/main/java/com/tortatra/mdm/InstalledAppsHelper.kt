/*
 * Lists installed packages as AppEntry records and converts such lists to and from a JSON array.
 * toJsonArray and fromJsonArray use the same four snake_case keys, so a list written by one reads
 * back through the other.
 */
package com.tortatra.mdm

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Enumerates all installed packages, including system apps, sorted by app name.
 */
object InstalledAppsHelper {

    data class AppEntry(
        val packageName: String,
        val appName: String,
        val versionName: String,
        val versionCode: Long,
    )

    fun loadAll(context: Context): List<AppEntry> {
        val pm = context.packageManager
        /**
         * The result is sorted by lowercased label, so ordering ignores case.
         */
        @Suppress("DEPRECATION")
        return pm.getInstalledPackages(PackageManager.GET_META_DATA).map { pkg ->
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pkg.longVersionCode
            else
                @Suppress("DEPRECATION") pkg.versionCode.toLong()
            AppEntry(
                packageName = pkg.packageName,
                appName = pkg.applicationInfo?.loadLabel(pm)?.toString() ?: pkg.packageName,
                versionName = pkg.versionName ?: "",
                versionCode = versionCode,
            )
        }.sortedBy { it.appName.lowercase() }
    }

    fun toJsonArray(apps: List<AppEntry>): JSONArray {
        val arr = JSONArray()
        apps.forEach { app ->
            arr.put(JSONObject()
                .put("package_name", app.packageName)
                .put("app_name", app.appName)
                .put("version_name", app.versionName)
                .put("version_code", app.versionCode)
            )
        }
        return arr
    }

    fun fromJsonArray(arr: JSONArray): List<AppEntry> {
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // Missing keys yield an empty string or 0, so incomplete objects still produce an
            // entry; a non-object element makes getJSONObject throw.
            AppEntry(
                packageName = obj.optString("package_name"),
                appName = obj.optString("app_name"),
                versionName = obj.optString("version_name"),
                versionCode = obj.optLong("version_code"),
            )
        }
    }
}
