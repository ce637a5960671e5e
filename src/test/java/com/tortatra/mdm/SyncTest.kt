/*
 * Exercises enrollment and policy sync against the stub. It covers AgentViewModel enrollment with
 * a good token, a bad token and no network, and PolicyEngine.syncNow storing policy, compliance,
 * PIN and outcome and starting the kiosk. It also covers sync failures, ProvisioningActivity's
 * success and retry paths, a wallpaper fetched once over two syncs, and location reports while
 * lost mode is on.
 */
package com.tortatra.mdm

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import com.sun.net.httpserver.HttpServer
import com.tortatra.mdm.stub.StubServer
import com.tortatra.mdm.ui.viewmodel.AgentViewModel
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncTest {
    private lateinit var stub: StubServer

    @Before fun setUp() { resetSingletons(); stub = startStub() }
    @After fun tearDown() = stub.stop()

    /**
     * Starts enrollment and waits both for the callback and for the view model to stop syncing, so
     * the state read afterwards is final; it returns the callback's result.
     */
    private fun enroll(vm: AgentViewModel, token: String): Boolean {
        var done: Boolean? = null
        vm.enroll(stub.url, token) { done = it }
        waitUntil { done != null && !vm.state.value.syncing }
        return done!!
    }

    @Test
    fun enroll_goodTokenRegistersAndSyncs_badTokenShowsServerError() {
        val bad = AgentViewModel(app)
        assertFalse(enroll(bad, "wrong"))
        // The stub's rejection text must reach enrollmentError unchanged.
        assertEquals("Invalid enrollment token", bad.state.value.enrollmentError)
        assertFalse(MdmPrefs.isRegistered(app))

        val vm = AgentViewModel(app)
        assertTrue(enroll(vm, TOKEN))
        waitUntil { vm.state.value.enrolled }
        // Enrollment ends with exactly one check-in on the stub.
        assertEquals(1, stub.device().getInt("check_ins"))
        assertNotNull(vm.state.value.snapshot)
        assertTrue(MdmPrefs.getLastSyncOk(app))
    }

    @Test
    fun enroll_offline_saysNoInternet() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // Both shadow calls make the device look offline, which the view model must turn into its
        // no-internet message.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        val vm = AgentViewModel(app)
        assertFalse(enroll(vm, TOKEN))
        assertEquals("No internet connection", vm.state.value.enrollmentError)
    }

    @Test
    fun sync_appliesPolicy_andStoresOutcome() {
        stub.admin("PUT", "/admin/policy", JSONObject()
            .put("kiosk_package", "com.example.kiosk")
            .put("required_apps", JSONArray().put("com.example.required"))
            .put("agent_pin", "4321"))
        configure(stub)
        assertTrue(PolicyEngine(app).syncNow())

        assertEquals("com.example.kiosk", MdmPrefs.getKioskPackage(app))
        assertEquals("[\"com.example.required\"]", MdmPrefs.getRequiredAppsJson(app))
        // The required app is not installed on the host, so the sync marks the device
        // non-compliant.
        assertEquals("non_compliant", MdmPrefs.getComplianceStatus(app))
        assertTrue(MdmPrefs.getComplianceViolationsJson(app).contains("com.example.required"))
        assertEquals("4321", MdmPrefs.getAgentPin(app))
        assertTrue(MdmPrefs.getLastSyncAt(app) > 0 && MdmPrefs.getLastSyncOk(app))
        // A kiosk package in the policy makes the sync start KioskService with that package as an
        // extra; Robolectric queues the intent instead of running the service.
        val kiosk = shadowOf(app).nextStartedService
        assertEquals(KioskService::class.java.name, kiosk.component?.className)
        assertEquals("com.example.kiosk", kiosk.getStringExtra("kiosk_package"))
        assertTrue(AgentEventLog.entries(app).first().message.startsWith("Sync completed"))
    }

    @Test
    fun sync_failsWithoutTokenAndOnUnknownDevice() {
        // A server URL without an enrollment token must fail and be recorded as a failed sync.
        MdmPrefs.setServerUrl(app, stub.url)
        assertFalse(PolicyEngine(app).syncNow())
        assertFalse(MdmPrefs.getLastSyncOk(app))
        // registered locally but unknown to the server: 401
        MdmPrefs.setEnrollmentToken(app, TOKEN)
        // Setting the flag by hand skips enrollment, so the stub has no record of this key when
        // the sync arrives.
        MdmPrefs.setRegistered(app, true)
        assertFalse(PolicyEngine(app).syncNow())
        assertTrue(AgentEventLog.entries(app).first().message.contains("401"))
    }

    /**
     * Builds the intent that provisioning delivers: the admin extras bundle carrying server_url
     * and enrollment_token.
     */
    private fun provisioningIntent(token: String) = Intent(app, ProvisioningActivity::class.java).putExtra(
        "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE",
        Bundle().apply { putString("server_url", stub.url); putString("enrollment_token", token) },
    )

    @Test
    fun provisioning_registersSyncsAndFinishes_orShowsRetry() {
        // With the bad token, the activity stays open and shows its retry button.
        val failing = Robolectric.buildActivity(ProvisioningActivity::class.java, provisioningIntent("wrong")).setup().get()
        waitUntil { failing.findViewById<View>(R.id.retryButton).visibility == View.VISIBLE }
        assertFalse(failing.isFinishing)

        val ok = Robolectric.buildActivity(ProvisioningActivity::class.java, provisioningIntent(TOKEN)).setup().get()
        // With the good token, the activity registers, syncs once and finishes.
        waitUntil { ok.isFinishing }
        assertTrue(MdmPrefs.isRegistered(app))
        assertEquals(1, stub.device().getInt("check_ins"))
    }

    @Test
    fun sync_setsWallpaperFromPolicyUrl_once() {
        // A red 40 by 30 PNG is served from a local HttpServer, and the handler counts its
        // requests in served.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        var served = 0
        val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        images.createContext("/wall.png") { ex ->
            served++
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        images.start()
        try {
            stub.admin("PUT", "/admin/policy", JSONObject().put("wallpaper_url", "http://127.0.0.1:${images.address.port}/wall.png"))
            configure(stub)
            // Two syncs run with the same wallpaper_url; served must stay at 1, so the second sync
            // does not download the image again.
            assertTrue(PolicyEngine(app).syncNow())
            assertTrue(PolicyEngine(app).syncNow())
            val wall = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
            assertEquals(40, wall.width) // the shadow keeps the (since recycled) bitmap itself
            assertEquals(1, served)
        } finally {
            images.stop(0)
        }
    }

    @Test
    fun lostDevice_reportsLocationAfterSync() {
        configure(stub)
        // Enrolls first so that the stub knows the device key used in the lost call.
        assertTrue(PolicyEngine(app).syncNow())
        stub.admin("POST", "/admin/devices/${MdmPrefs.getOrCreateDeviceKey(app)}/lost", JSONObject().put("message", "Return to office"))
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertTrue(PolicyEngine(app).syncNow())
        assertTrue(MdmPrefs.isLostModeActive(app))
        assertEquals("Return to office", MdmPrefs.getLostModeMessage(app))
        // The fix is sent after lost mode is on, and the agent posts it to the stub in the
        // background, which is why the test waits.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.1; longitude = 4.3 })
        waitUntil { stub.device().getJSONArray("locations").length() == 1 }
        assertEquals(52.1, stub.device().getJSONArray("locations").getJSONObject(0).getDouble("latitude"), 0.001)
    }
}
