/*
 * Stores sync baselines looked up by `key`. get returns null when none exists, upsert inserts or
 * replaces, and delete on a missing key changes nothing.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.GQ.PineapplePeps.data.model.SyncBaseline

@Dao
interface SyncBaselineDao {
    @Query("SELECT * FROM sync_baselines WHERE `key` = :key")
    suspend fun get(key: String): SyncBaseline?

    @Query("SELECT * FROM sync_baselines")
    suspend fun getAll(): List<SyncBaseline>

    @Upsert
    suspend fun upsert(baseline: SyncBaseline)

    @Query("DELETE FROM sync_baselines WHERE `key` = :key")
    suspend fun delete(key: String)
}
