/*
 * Appends event log rows and lists them newest first, while trim deletes all but the 200 most
 * recent by timestamp.
 */
package com.tortatra.mdm.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface EventLogDao {
    @Insert
    suspend fun insert(entry: EventLogEntity)

    @Query("SELECT * FROM event_log ORDER BY timestamp DESC")
    suspend fun getAll(): List<EventLogEntity>

    @Query("DELETE FROM event_log WHERE rowId NOT IN (SELECT rowId FROM event_log ORDER BY timestamp DESC LIMIT 200)")
    suspend fun trim()
}
