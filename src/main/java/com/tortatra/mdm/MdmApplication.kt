/*
 * Holds the process-wide instance, opens the database lazily on first use, and starts sync
 * scheduling at process start. getInstance works only after onCreate has run.
 */
package com.tortatra.mdm

import android.app.Application
import com.tortatra.mdm.data.AgentDatabase

class MdmApplication : Application() {

    val database: AgentDatabase by lazy { AgentDatabase.get(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        AgentSyncScheduler.ensureStarted(this)
    }

    companion object {
        private lateinit var instance: MdmApplication

        fun getInstance(): MdmApplication = instance
    }
}
