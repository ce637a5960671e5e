/*
 * One telemetry reading per row; battery and free storage are nullable, so either may be absent in
 * a sample.
 */
package com.tortatra.mdm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "telemetry_samples")
data class TelemetrySampleEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val batteryPercent: Int?,
    val storageFreeMb: Long?,
    val timestamp: Long,
)
