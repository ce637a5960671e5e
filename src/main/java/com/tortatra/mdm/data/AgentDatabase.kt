/*
 * Room database for the telemetry, event log and command history tables, built lazily as one
 * shared instance per process.
 */
package com.tortatra.mdm.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [TelemetrySampleEntity::class, EventLogEntity::class, CommandHistoryEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AgentDatabase : RoomDatabase() {
    abstract fun telemetryDao(): TelemetryDao
    abstract fun eventLogDao(): EventLogDao
    abstract fun commandHistoryDao(): CommandHistoryDao

    companion object {
        /**
         * Volatile plus the second null check inside synchronized lets only one builder run even
         * when threads call get together; the application context keeps no Activity alive.
         */
        @Volatile
        private var INSTANCE: AgentDatabase? = null

        fun get(context: Context): AgentDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AgentDatabase::class.java,
                    "agent_db"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
