/*
 * Stores command history by id, where inserting an existing id replaces that row, and trim keeps
 * only the 100 newest by timestamp.
 */
package com.tortatra.mdm.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CommandHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: CommandHistoryEntity)

    @Query("SELECT * FROM command_history ORDER BY timestamp DESC")
    suspend fun getAll(): List<CommandHistoryEntity>

    @Query("DELETE FROM command_history WHERE id NOT IN (SELECT id FROM command_history ORDER BY timestamp DESC LIMIT 100)")
    suspend fun trim()
}
