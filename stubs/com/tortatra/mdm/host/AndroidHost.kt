/*
 * Runs the agent under Robolectric for mdm.seconds, with system properties choosing the layout,
 * device owner, server, token and one of three activities. Each loop pumps the main looper, turns
 * queued service starts and stops into controllers, and redraws once a second. At the end, the top
 * window is written to target/mdm-screen.png and the state and recent events are printed.
 */
package com.tortatra.mdm.host

import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import com.tortatra.mdm.AdminReceiver
import com.tortatra.mdm.AgentEventLog
import com.tortatra.mdm.KioskLauncherActivity
import com.tortatra.mdm.KioskService
import com.tortatra.mdm.MainActivity
import com.tortatra.mdm.MdmPrefs
import com.tortatra.mdm.MqttSyncService
import com.tortatra.mdm.ProvisioningActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/**
 * STAND-IN for the Android device that hosts the agent: Robolectric plays the host. It does the
 * host's part only: creates MdmApplication, starts the chosen activity with the extras that a
 * launcher, `adb` or provisioning would pass, creates the services the app asks to start, runs the
 * main looper for the given seconds while drawing frames, and writes the last frame to
 * target/mdm-screen.png. Options are system properties (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidHost {
    private fun prop(name: String, default: String) = System.getProperty("mdm.$name")?.ifBlank { null } ?: default

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    @Test
    fun run() {
        val tablet = prop("tablet", "false").toBoolean()
        RuntimeEnvironment.setQualifiers(if (tablet) "w1024dp-h768dp-mdpi" else "w400dp-h860dp-mdpi")
        val app = RuntimeEnvironment.getApplication()
        if (prop("deviceOwner", "true").toBoolean()) {
            // what `dpm set-device-owner com.tortatra.mdm/.AdminReceiver` does on a device
            val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            shadowOf(dpm).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        }
        val serverUrl = prop("serverUrl", "http://127.0.0.1:8080")
        val token = prop("token", "demo-token")
        val activity = when (prop("activity", "main")) {
            "provisioning" -> Robolectric.buildActivity(
                ProvisioningActivity::class.java,
                Intent(app, ProvisioningActivity::class.java).putExtra(
                    "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE",
                    Bundle().apply { putString("server_url", serverUrl); putString("enrollment_token", token) },
                ),
            )
            "kiosk" -> Robolectric.buildActivity(
                KioskLauncherActivity::class.java,
                Intent(app, KioskLauncherActivity::class.java).putExtra("kiosk_package", prop("kioskPackage", "com.tortatra.track360")),
            )
            else -> Robolectric.buildActivity(
                MainActivity::class.java,
                Intent(app, MainActivity::class.java)
                    .putExtra("server_url", serverUrl)
                    .putExtra("enrollment_token", token)
                    .putExtra("auto_sync", true),
            )
        }.setup().get()

        val frame = Bitmap.createBitmap(activity.window.decorView.width.coerceAtLeast(1), activity.window.decorView.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val end = System.currentTimeMillis() + prop("seconds", "20").toLong() * 1000
        var nextFrame = 0L
        while (System.currentTimeMillis() < end) {
            startRequestedServices(app)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (System.currentTimeMillis() >= nextFrame) {
                draw(activity.window.decorView, frame)
                nextFrame = System.currentTimeMillis() + 1000
            }
            Thread.sleep(100)
        }
        val top = WindowManagerGlobal.getInstance().windowViews.lastOrNull() ?: activity.window.decorView
        draw(top, frame)
        val out = File("target/mdm-screen.png")
        out.parentFile.mkdirs()
        out.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("registered=${MdmPrefs.isRegistered(app)} lastSyncOk=${MdmPrefs.getLastSyncOk(app)} services=${services.keys}")
        AgentEventLog.entries(app).take(10).forEach { println("event ${it.level}: ${it.message}") }
        println("wrote ${out.absolutePath}")
    }

    private fun draw(view: View, frame: Bitmap) {
        frame.eraseColor(0)
        if (view.width > 0 && view.height > 0) view.draw(Canvas(frame))
    }

    /** Creates each service the app started, and stops those it stopped, as Android would. */
    private fun startRequestedServices(app: android.app.Application) {
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            services.remove(stopped.component?.className)?.destroy()
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            // Services other than these two are dropped, while Android would start any service the
            // app declares.
            val controller = services[name] ?: when (name) {
                MqttSyncService::class.java.name -> Robolectric.buildService(MqttSyncService::class.java, intent).create()
                KioskService::class.java.name -> Robolectric.buildService(KioskService::class.java, intent).create()
                else -> continue
            }.also { services[name] = it }
            // The start id is the number of live services, so repeated starts can share an id,
            // unlike Android's rising start ids.
            controller.withIntent(intent).startCommand(0, services.size)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AndroidHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
