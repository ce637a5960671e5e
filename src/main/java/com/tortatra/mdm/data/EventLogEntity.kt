/*
 * One event log row; rowId 0 lets Room assign the next id on insert.
 */
package com.tortatra.mdm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "event_log")
data class EventLogEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val level: String,
    val message: String,
    val timestamp: Long,
)
