/*
 * Covers two tables: pending_sync_writes, rows looked up by `key` that carry a generation number,
 * and tracker_settings, held as the single row "main". deleteGeneration removes a row only while
 * its generation still matches, so a row upserted again under the same key with a new generation
 * survives removal of the old one. getAll returns the lowest generation first, and the observe
 * methods emit on each change.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.GQ.PineapplePeps.data.model.PendingSyncWrite
import com.GQ.PineapplePeps.data.model.TrackerSettingsRecord

import kotlinx.coroutines.flow.Flow

@Dao
interface PendingSyncDao {
    @Query("SELECT * FROM pending_sync_writes WHERE `key` = :key")
    suspend fun get(key: String): PendingSyncWrite?

    @Query("SELECT * FROM pending_sync_writes ORDER BY generation ASC")
    suspend fun getAll(): List<PendingSyncWrite>

    @Upsert
    suspend fun upsert(write: PendingSyncWrite)

    @Query("DELETE FROM pending_sync_writes WHERE `key` = :key AND generation = :generation")
    suspend fun deleteGeneration(key: String, generation: Long)

    @Query("SELECT COUNT(*) FROM pending_sync_writes")
    fun observeCount(): Flow<Int>

    /**
     * Settings are kept as a single row with id "main".
     */
    @Query("SELECT * FROM tracker_settings WHERE id = 'main'")
    suspend fun settings(): TrackerSettingsRecord?

    @Upsert
    suspend fun saveSettings(record: TrackerSettingsRecord)

    @Query("SELECT * FROM tracker_settings WHERE id = 'main'")
    fun observeSettings(): Flow<TrackerSettingsRecord?>
}
