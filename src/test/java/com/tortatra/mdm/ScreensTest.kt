/*
 * Drives MainActivity's Compose screens under Robolectric against the stub server, finding,
 * tapping and typing into nodes by their text through the TestSupport helpers. Each test starts
 * with reset singletons and a new stub, then checks one screen: the dashboard, the QR panel,
 * settings, the app list, the timeline with compliance, lost mode, retirement, and the navigation
 * rail on a wide display.
 */
package com.tortatra.mdm

import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp-mdpi")
class ScreensTest {
    private lateinit var stub: StubServer

    @Before fun setUp() {
        resetSingletons()
        stub = startStub()
    }

    @After fun tearDown() = stub.stop()

    /**
     * Stores the stub's settings and runs one sync, so the device is registered and has server
     * data, then opens MainActivity and lets it settle for half a second.
     */
    private fun enrolled(): ActivityController<MainActivity> {
        configure(stub)
        assertTrue(PolicyEngine(app).syncNow())
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(500) }
    }

    @Test
    fun dashboard_showsModelLastSyncAndUpdateCard() {
        // Because the test expects the update card, version code 30 must count as newer than the
        // installed agent.
        stub.admin("PUT", "/admin/agent-version", JSONObject().put("version_code", 30).put("version_name", "3.1.0").put("changelog", "fixes"))
        enrolled()
        waitForText(Build.MODEL)
        assertTrue(hasText("Last sync ", exact = false))
        assertFalse(hasText("Last sync Never", exact = false))
        waitForText("Agent update available")
    }

    @Test
    fun qrPanel_enrollsFromPayload_andRejectsUnknownText() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(500)
        tap("Scan QR Code")
        type("QR code text", "hello there")
        tap("Use scanned code")
        waitForText("Unrecognized enrollment QR", exact = false)
        // This is the URL|token shape that EnrollmentQrParser accepts, and the good token lets the
        // stub register the device.
        type("QR code text", "${stub.url}|$TOKEN")
        tap("Use scanned code")
        waitForText("Connected to MDM server")
        assertTrue(MdmPrefs.isRegistered(app))
    }

    @Test
    fun settings_healthCheckCopyDiagnosticsAndExitKiosk() {
        stub.admin("PUT", "/admin/policy", JSONObject().put("agent_pin", "1234"))
        enrolled()
        tap("Settings")
        tap("Run health check")
        waitForText("Server health: OK", exact = false)
        stub.stop()
        tap("Run health check")
        waitForText("Server health: Failed", exact = false)

        tap("Copy diagnostics")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains(MdmPrefs.getOrCreateDeviceKey(app)))

        // The wrong PIN must keep the exit button hidden, because the policy above set the PIN to
        // 1234.
        type("Enter PIN", "9999")
        tap("Verify")
        assertFalse(hasText("Exit kiosk"))
        type("Enter PIN", "1234")
        tap("Verify")
        tap("Exit kiosk")
        assertEquals(KioskService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun apps_listsInstalledPackages_andSearchNarrows() {
        // Two packages are registered with the shadow package manager, so the app list has known
        // labels to show and to filter.
        for ((pkg, label) in listOf("com.example.notes" to "Notes", "com.example.maps" to "Maps")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                versionName = "1.0"
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        enrolled()
        tap("Apps")
        waitForText("Maps")
        assertTrue(hasText("Notes"))
        type("Search apps…", "note")
        assertTrue(hasText("Notes"))
        assertFalse(hasText("Maps"))
    }

    @Test
    fun timelineAndCompliance_showServerData() {
        makeDeviceOwner()
        stub.admin("PUT", "/admin/policy", JSONObject().put("required_apps", JSONArray().put("com.example.required")))
        configure(stub)
        // This first sync reports the policy. The ping queued next is fetched and run by the
        // second sync inside enrolled, so the timeline has a completed entry.
        assertTrue(PolicyEngine(app).syncNow())
        stub.queue("ping_device")
        enrolled()
        tap("Timeline")
        waitForText("ping_device")
        assertTrue(hasText("completed"))
        tap("Events")
        waitForText("Command ping_device completed", exact = false)
        tap("Compliance")
        waitForText("Violations: 1")
        assertTrue(hasText("Required app com.example.required is not installed"))
    }

    @Test
    fun lostMode_overlayUntilExitLostMode() {
        makeDeviceOwner()
        val controller = enrolled()
        val key = MdmPrefs.getOrCreateDeviceKey(app)
        // Marking the device lost on the stub takes effect at the next sync, which the Sync tap
        // starts.
        stub.admin("POST", "/admin/devices/$key/lost", JSONObject().put("message", "Please return to room 12"))
        tap("Sync")
        waitForText("DEVICE LOST")
        assertTrue(hasText("Please return to room 12"))

        stub.queue("exit_lost_mode")
        // The background sync fetches and runs the queued exit_lost_mode; waitUntil pumps the
        // looper that its results post to.
        AgentSyncScheduler.syncNowAsync(app, requireRegistration = true) // as the MQTT push would
        waitUntil { !MdmPrefs.isLostModeActive(app) }
        // Pausing and resuming lets the activity pick up the cleared state before the dashboard is
        // checked.
        controller.pause().resume()
        waitForText("Connected to MDM server")
        assertFalse(hasText("DEVICE LOST"))
    }

    @Test
    fun retired_showsRetiredScreen_andReenrollRestoresDashboard() {
        enrolled()
        stub.admin("POST", "/admin/devices/${MdmPrefs.getOrCreateDeviceKey(app)}/retire")
        tap("Sync")
        waitForText("Device Retired")
        type("Server URL", stub.url)
        type("Enrollment Token", TOKEN)
        tap("Re-enroll")
        waitForText("Connected to MDM server")
        assertFalse(MdmPrefs.isRetired(app))
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-mdpi")
    fun tablet_usesNavigationRail() {
        enrolled()
        waitForText("Connected to MDM server")
        val settings = boundsOf("Settings")
        val dashboard = boundsOf("Dashboard")
        // a rail stacks the items down the left edge; a bottom bar would lay them side by side
        assertTrue(settings.top > dashboard.bottom)
        // The window is 900 dp at mdpi, where 1 dp is 1 px, so 200 px sits far left of the centre,
        // where a bottom bar's items would be.
        assertTrue(settings.left < 200)
    }
}
