package com.tortatra.mdm

import com.tortatra.mdm.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Needs Debian's mosquitto on 127.0.0.1:1883 (.ci/run starts it; README). */
@RunWith(RobolectricTestRunner::class)
class MqttPushTest {
    private lateinit var stub: StubServer

    @Before fun setUp() {
        resetSingletons()
        stub = startStub(broker = "tcp://127.0.0.1:1883")
    }

    @After fun tearDown() = stub.stop()

    @Test
    fun service_syncsAtStart_andRunsACommandOnMqttPush() {
        makeDeviceOwner()
        configure(stub)
        assertTrue(PolicyEngine(app).syncNow())
        val service = Robolectric.buildService(MqttSyncService::class.java).create()
        waitUntil { stub.device().getInt("check_ins") == 2 }
        assertTrue(MdmPrefs.getMqttLastConnectedAt(app) > 0)

        val id = stub.queue("send_message", org.json.JSONObject().put("message", "pushed"))
        waitUntil { stub.device().getJSONObject("results").has(id) }
        assertTrue(stub.device().getJSONObject("results").getJSONObject(id).getBoolean("success"))
        assertEquals("completed", CommandHistoryStore.entries(app).first { it.id == id }.status)
        service.destroy()
    }
}
