/*
 * Runs MqttSyncService against a local mosquitto broker and the stub server. The service must
 * check in when it starts, run a queued command when a push arrives, and subscribe again after the
 * broker drops it. A second test points the service at a socket that never answers, to show that
 * creating the service does not wait for the connection.
 */
package com.tortatra.mdm

import com.tortatra.mdm.stub.StubServer
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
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
        stub = startStub(broker = BROKER)
    }

    @After fun tearDown() = stub.stop()

    private companion object {
        const val BROKER = "tcp://127.0.0.1:1883"
    }

    @Test
    fun service_syncsAtStart_andRunsACommandOnMqttPush() {
        makeDeviceOwner()
        configure(stub)
        assertTrue(PolicyEngine(app).syncNow())
        val service = Robolectric.buildService(MqttSyncService::class.java).create()
        // Two check-ins: one from the syncNow above and one that the service makes when it starts.
        waitUntil { stub.device().getInt("check_ins") == 2 }
        waitUntil { MdmPrefs.getMqttLastConnectedAt(app) > 0 }

        // No sync is called here, so the command runs when the push reaches the service.
        val id = stub.queue("send_message", org.json.JSONObject().put("message", "pushed"))
        waitUntil { stub.device().getJSONObject("results").has(id) }
        assertTrue(stub.device().getJSONObject("results").getJSONObject(id).getBoolean("success"))
        assertEquals("completed", CommandHistoryStore.entries(app).first { it.id == id }.status)

        // The broker drops the service's connection when another client takes its id; the service
        // reconnects by itself and must subscribe again to hear the next push.
        val key = MdmPrefs.getOrCreateDeviceKey(app)
        // The id mdm- plus the first eight characters of the key is the one the service connects
        // with; this short session takes that id and then leaves.
        MqttClient(BROKER, "mdm-${key.take(8)}", MemoryPersistence()).apply { connect(); disconnect(); close() }
        val nudge = MqttClient(BROKER, "nudge-${key.take(8)}", MemoryPersistence()).apply { connect() }
        val again = stub.queue("send_message", org.json.JSONObject().put("message", "after reconnect"))
        // The publish is repeated every round because a push sent before the service has
        // reconnected and subscribed again does not reach it; the 300 ms pause gives the sync time
        // to report.
        waitUntil {
            nudge.publish("school-mdm/devices/$key/sync", MqttMessage())
            Thread.sleep(300)
            stub.device().getJSONObject("results").has(again)
        }
        nudge.disconnect()
        nudge.close()
        service.destroy()
    }

    @Test(timeout = 15_000)
    fun slowBroker_doesNotHoldUpTheServiceStart() {
        configure(stub)
        // A broker that accepts the connection and never answers it.
        val silent = ServerSocket(0)
        // The socket accepts one connection and holds it open for three seconds without replying,
        // which is longer than the two-second limit below.
        thread { silent.accept().use { Thread.sleep(3000) } }
        MdmPrefs.setMqttBroker(app, "tcp://127.0.0.1:${silent.localPort}")
        val started = System.currentTimeMillis()
        val service = Robolectric.buildService(MqttSyncService::class.java).create()
        assertTrue(System.currentTimeMillis() - started < 2000)
        service.destroy()
        silent.close()
    }
}
