/*
 * One command history row keyed by id, so saving the same command again overwrites its earlier
 * status.
 */
package com.tortatra.mdm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "command_history")
data class CommandHistoryEntity(
    @PrimaryKey val id: String,
    val command: String,
    val status: String,
    val reason: String,
    val payloadJson: String,
    val timestamp: Long,
)
