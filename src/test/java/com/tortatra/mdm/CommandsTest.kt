/*
 * Robolectric tests of command handling. Each test resets singletons, starts a StubServer and
 * points the agent at it, and the stub is stopped afterwards. Most tests queue commands on the
 * stub, run PolicyEngine.syncNow, then check the result the agent posted and the local
 * CommandHistoryStore entry. Others call CommandHandlers.handle directly, or build MainActivity
 * and KioskLauncherActivity to check their side effects.
 */
package com.tortatra.mdm

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.wifi.WifiManager
import android.util.Log
import com.tortatra.mdm.stub.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private lateinit var stub: StubServer

    @Before fun setUp() {
        resetSingletons()
        stub = startStub()
        configure(stub)
    }

    @After fun tearDown() = stub.stop()

    /**
     * The result the agent posted for that command id; throws JSONException if none arrived.
     */
    private fun result(id: String): JSONObject = stub.device().getJSONObject("results").getJSONObject(id)

    /**
     * Throws NoSuchElementException when no history entry has that id.
     */
    private fun history(id: String) = CommandHistoryStore.entries(app).first { it.id == id }

    @Test
    fun deviceOwner_runsCommandsAndReportsEach() {
        makeDeviceOwner()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.notes" })
        // The first sync only registers; commands queued after it arrive with the second sync.
        assertTrue(PolicyEngine(app).syncNow()) // registers
        // A Wi-Fi profile in the policy gives refresh_wifi a network to add.
        stub.admin("PUT", "/admin/policy", JSONObject().put("wifi_profiles", JSONArray().put(JSONObject().put("ssid", "SchoolNet").put("password", "pw123456"))))
        val camera = stub.queue("disable_camera")
        val suspend = stub.queue("suspend_app")
        // An unknown command is still reported, as a failure, and logs an error naming it.
        val unknown = stub.queue("format_moon")
        val message = stub.queue("send_message", JSONObject().put("message", "Class starts at 9"))
        val inventory = stub.queue("export_app_inventory")
        val wifi = stub.queue("refresh_wifi")
        val updates = stub.queue("set_system_update_policy", JSONObject().put("policy_type", "window"))
        // One sync runs all seven queued commands, in queue order.
        assertTrue(PolicyEngine(app).syncNow())

        assertTrue(dpm.getCameraDisabled(admin))
        assertEquals("completed", history(camera).status)
        assertTrue(result(camera).getBoolean("success"))

        assertEquals("failed", history(suspend).status)
        assertEquals("Missing package_name", result(suspend).getString("reason"))
        assertEquals("Unknown command", result(unknown).getString("reason"))

        assertTrue(result(message).getBoolean("success"))
        // Runs pending main-looper work so the toast from send_message is visible.
        idle()
        assertEquals("Class starts at 9", ShadowToast.getTextOfLatestToast())

        // The inventory comes back as a JSON array string in the reason field.
        val apps = JSONArray(result(inventory).getString("reason"))
        assertTrue((0 until apps.length()).any { apps.getJSONObject(it).getString("package_name") == "com.example.notes" })

        assertTrue(result(wifi).getBoolean("success"))
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        assertTrue(wm.configuredNetworks.any { it.SSID == "\"SchoolNet\"" })
        assertTrue(AgentEventLog.entries(app).any { it.level == "error" && it.message.contains("format_moon") })

        // Without bounds, the install window is 01:00-05:00 (minutes after midnight).
        assertTrue(result(updates).getBoolean("success"))
        assertEquals(60 to 300, dpm.systemUpdatePolicy.let { it.installWindowStart to it.installWindowEnd })
    }

    @Test
    fun notDeviceOwner_everyCommandFails() {
        // Without device owner the sync itself still succeeds; only the command fails.
        assertTrue(PolicyEngine(app).syncNow())
        val ping = stub.queue("ping_device")
        assertTrue(PolicyEngine(app).syncNow())
        assertEquals("Not device owner", result(ping).getString("reason"))
        assertEquals("failed", history(ping).status)
    }

    @Test
    fun resetPassword_throughToken_andFailsWithoutOne() {
        makeDeviceOwner()
        val cmd = ApiClient.Command("1", "reset_device_password", JSONObject().put("password", "2468"))
        // Called before any sync, so no token is stored yet.
        val missing = CommandHandlers.handle(app, dpm, admin, cmd, null)
        assertFalse(missing.success)
        assertEquals("No reset password token", missing.reason)

        // Runs ensureTokenProvisioned, which stores and sets the token.
        assertTrue(PolicyEngine(app).syncNow()) // provisions the token as device owner
        val id = stub.queue("reset_device_password", JSONObject().put("password", "2468"))
        assertTrue(PolicyEngine(app).syncNow())
        assertTrue(result(id).getBoolean("success"))
        assertEquals("2468", shadowOf(dpm).lastSetPassword)
        val unlock = stub.queue("disable_device_lock").also { assertTrue(PolicyEngine(app).syncNow()) }
        // disable_device_lock goes through clearPassword, so the last password set is "".
        assertTrue(result(unlock).getBoolean("success") && shadowOf(dpm).lastSetPassword == "")
    }

    @Test
    fun collectLogs_readsTheLog() {
        makeDeviceOwner()
        Log.i("CommandsTest", "marker-for-collect-logs")
        // collect_logs returns the log text in its reason.
        val r = CommandHandlers.handle(app, dpm, admin, ApiClient.Command("9", "collect_logs", JSONObject()), null)
        assertTrue(r.reason, r.success)
        assertTrue(r.reason!!.contains("marker-for-collect-logs"))
    }

    private fun startedActions(activity: MainActivity) =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()

    @Test
    fun mainActivity_promptsForCredentialUntilTokenActive() {
        makeDeviceOwner()
        val km = app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        shadowOf(km).setIsDeviceSecure(true)
        MdmPrefs.setResetTokenNeedsActivation(app, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // With the activation flag set and the token inactive, MainActivity asks for the device
        // credential.
        assertTrue(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL in startedActions(controller.get()))
        assertTrue(MdmPrefs.getResetTokenNeedsActivation(app))

        shadowOf(dpm).activateResetToken(admin)
        // After the token is activated, a fresh activity neither prompts nor leaves the flag set.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL in startedActions(again.get()))
        assertFalse(MdmPrefs.getResetTokenNeedsActivation(app))
    }

    @Test
    fun kioskLauncher_startsKioskAppUnderLockTask() {
        makeDeviceOwner()
        val kiosk = ComponentName("com.example.kiosk", "com.example.kiosk.Main")
        // A MAIN/LAUNCHER filter gives the package a launch intent to start.
        shadowOf(app.packageManager).addActivityIfNotPresent(kiosk)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            kiosk,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        val activity = Robolectric.buildActivity(
            KioskLauncherActivity::class.java,
            Intent(app, KioskLauncherActivity::class.java).putExtra("kiosk_package", "com.example.kiosk"),
        ).setup().get()
        assertEquals("com.example.kiosk", shadowOf(app).nextStartedActivity.component?.packageName)
        assertTrue(dpm.isLockTaskPermitted("com.example.kiosk"))
        // The launcher activity finishes itself once the kiosk app is started.
        assertTrue(activity.isFinishing)
    }
}
