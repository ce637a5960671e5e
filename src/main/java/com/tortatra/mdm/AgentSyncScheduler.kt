package com.tortatra.mdm

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/** Starts the background sync service and runs syncs one at a time off the main thread. */
object AgentSyncScheduler {

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "agent-sync").apply { isDaemon = true } }

    /** Starts MqttSyncService in the foreground once a server URL is stored. */
    fun ensureStarted(context: Context) {
        if (MdmPrefs.getServerUrl(context).isNullOrBlank()) return
        ContextCompat.startForegroundService(context, Intent(context, MqttSyncService::class.java))
    }

    fun syncNowAsync(context: Context, requireRegistration: Boolean) {
        val app = context.applicationContext
        executor.execute {
            if (requireRegistration && !MdmPrefs.isRegistered(app)) return@execute
            PolicyEngine(app).syncNow()
        }
    }
}
