/*
 * Runs as a sticky foreground service that keeps the agent syncing. It syncs once on creation,
 * then every five minutes through a main-thread handler, and also whenever any message arrives on
 * the device's MQTT topic. The MQTT client is built on a background thread from stored prefs,
 * using the stored broker or one derived from the server host. Its reference is shared with
 * onDestroy through a volatile field, and onDestroy stops the timer and tears the client down.
 */
package com.tortatra.mdm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.URI
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/** Optional MQTT command notifications (push path when broker is available). */
class MqttSyncService : Service() {
    companion object {
        private const val TAG = "MqttSyncService"
        /**
         * 5 * 60 * 1000 = 300000 ms.
         */
        private const val SYNC_INTERVAL_MS = 5 * 60 * 1000L

        /** True between onCreate and onDestroy; the Settings heartbeat card shows it. */
        @Volatile
        var running = false
    }

    /**
     * The connect thread writes this field and the main thread reads it in onDestroy.
     */
    @Volatile
    private var client: MqttClient? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run posts itself again, so the chain continues until onDestroy removes it. The first
     * run comes one interval after onCreate, because onCreate syncs directly.
     */
    private val syncRunnable = object : Runnable {
        override fun run() {
            AgentSyncScheduler.syncNowAsync(this@MqttSyncService, requireRegistration = false)
            handler.postDelayed(this, SYNC_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Called first in onCreate with notification id 2, before any sync or connect work starts.
        startForeground(2, buildNotification())
        running = true
        // Only this startup sync passes requireRegistration = true; the timer and MQTT triggers
        // pass false.
        AgentSyncScheduler.syncNowAsync(this, requireRegistration = true)
        handler.postDelayed(syncRunnable, SYNC_INTERVAL_MS)
        // The connect blocks until the broker answers, so it runs off the main thread.
        Thread(::connectMqtt, "mqtt-connect").start()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and that runs
     * onCreate's startup sync and connect again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(syncRunnable)
        // Failures during disconnect or close are ignored so super.onDestroy still runs. A client
        // that is already disconnected, such as one waiting to reconnect, is still closed.
        try {
            client?.disconnect()
        } catch (_: Exception) {}
        try {
            client?.close()
        } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun connectMqtt() {
        // With no stored server URL no MQTT connection is attempted, though the timer sync keeps
        // running.
        val server = MdmPrefs.getServerUrl(this) ?: return
        val key = MdmPrefs.getOrCreateDeviceKey(this)
        // A stored broker takes precedence over one derived from the server; if neither exists, no
        // connection is made.
        val broker = MdmPrefs.getMqttBroker(this) ?: deriveBrokerFromServer(server) ?: return
        // With the default prefix and device key K this gives "school-mdm/devices/K/sync".
        val topic = "${MdmPrefs.getMqttTopicPrefix(this)}/devices/$key/sync"

        try {
            // The client id is "mdm-" plus the first eight characters of the device key.
            // MemoryPersistence keeps in-flight QoS state only for the life of the process.
            val mqtt = MqttClient(broker, "mdm-${key.take(8)}", MemoryPersistence())
            // Assigned before connecting, so onDestroy releases it even when connect or subscribe
            // fails.
            client = mqtt
            mqtt.setCallback(object : MqttCallbackExtended {
                override fun connectionLost(cause: Throwable?) {
                    Log.w(TAG, "MQTT connection lost")
                }

                // The payload is never read: any message on the topic refreshes the timestamp and
                // triggers a sync.
                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    MdmPrefs.setMqttLastConnectedAt(this@MqttSyncService, System.currentTimeMillis())
                    AgentSyncScheduler.syncNowAsync(
                        this@MqttSyncService,
                        requireRegistration = false,
                    )
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}

                // A clean session loses its subscription, so each automatic reconnect subscribes
                // again.
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    // The first connect has reconnect = false; that subscription is made directly
                    // after connect below.
                    if (reconnect) mqtt.subscribe(topic, 1)
                }
            })
            // In Paho, automatic reconnect only covers connections lost after a successful
            // connect, so a failed first connect is not retried by this method.
            val options = MqttConnectOptions().apply {
                isAutomaticReconnect = true
                isCleanSession = true
                connectionTimeout = 10
                keepAliveInterval = 60
            }
            mqtt.connect(options)
            mqtt.subscribe(topic, 1)
            MdmPrefs.setMqttLastConnectedAt(this, System.currentTimeMillis())
            Log.i(TAG, "MQTT subscribed: $topic")
        } catch (e: Exception) {
            Log.w(TAG, "MQTT unavailable: ${e.message}")
        }
    }

    private fun deriveBrokerFromServer(serverUrl: String): String? {
        return try {
            val host = URI(serverUrl).host ?: return null
            "tcp://$host:1883"
        } catch (_: Exception) {
            null
        }
    }

    private fun buildNotification(): Notification {
        // Creating a channel that already exists with the same id does not add a second one, so
        // repeated service starts are fine.
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("mdm_mqtt", "MDM Sync", NotificationManager.IMPORTANCE_LOW),
        )
        return NotificationCompat.Builder(this, "mdm_mqtt")
            .setContentTitle("Tortatra MDM sync active")
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setOngoing(true)
            .build()
    }
}
