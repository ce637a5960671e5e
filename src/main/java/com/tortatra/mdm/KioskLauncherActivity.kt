/*
 * Launches the kiosk app named by the intent extra, else the stored preference, else a fixed
 * fallback package, entering lock task mode first when device owner, then closes itself.
 */
package com.tortatra.mdm

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class KioskLauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pkg = intent.getStringExtra("kiosk_package")
            ?: MdmPrefs.getKioskPackage(this)
            ?: "com.tortatra.track360"
        if (PolicyEngine(this).isDeviceOwner()) {
            // Failures are ignored so the app launch below still runs.
            try { startLockTask() } catch (_: Exception) {}
        }
        PolicyEngine(this).launchKioskApp(pkg)
        finish()
    }
}
