/*
 * since returns samples strictly newer than its argument, newest first, and deleteOlderThan
 * removes strictly older rows, so a row exactly at the cutoff survives both.
 */
package com.tortatra.mdm.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface TelemetryDao {
    @Insert
    suspend fun insert(sample: TelemetrySampleEntity)

    @Query("SELECT * FROM telemetry_samples WHERE timestamp > :since ORDER BY timestamp DESC")
    suspend fun since(since: Long): List<TelemetrySampleEntity>

    @Query("DELETE FROM telemetry_samples WHERE timestamp < :before")
    suspend fun deleteOlderThan(before: Long)
}
