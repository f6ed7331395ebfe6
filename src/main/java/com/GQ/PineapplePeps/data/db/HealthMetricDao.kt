/*
 * Declares every query on health_metric_entries: a newest-first stream of all rows, a batch
 * upsert, and deletions by Health Connect id, by record type within a start-time window, by source
 * package, or of all rows.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.GQ.PineapplePeps.data.model.HealthMetricEntry
import kotlinx.coroutines.flow.Flow

@Dao
interface HealthMetricDao {
    @Query("SELECT * FROM health_metric_entries ORDER BY startTimeMs DESC")
    fun getAll(): Flow<List<HealthMetricEntry>>

    /**
     * REPLACE deletes any existing row that clashes on id or on the unique healthConnectId and
     * then inserts, so re-importing a record overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entries: List<HealthMetricEntry>)

    @Query("DELETE FROM health_metric_entries WHERE healthConnectId = :healthConnectId")
    suspend fun deleteByHealthConnectId(healthConnectId: String)

    /**
     * Half-open like a Health Connect time range: startMs is included, endMs is not. If startMs is
     * not less than endMs, nothing is deleted.
     */
    @Query("DELETE FROM health_metric_entries WHERE recordType = :recordType AND startTimeMs >= :startMs AND startTimeMs < :endMs")
    suspend fun deleteSnapshotRange(recordType: String, startMs: Long, endMs: Long)

    /**
     * DISTINCT returns each package once, in no guaranteed order. A category with no rows gives an
     * empty list.
     */
    @Query("SELECT DISTINCT sourcePackage FROM health_metric_entries WHERE category = :category")
    suspend fun getSourcePackagesForCategory(category: String): List<String>

    @Query("DELETE FROM health_metric_entries WHERE sourcePackage IN (:packageNames)")
    suspend fun deleteBySourcePackages(packageNames: Set<String>)

    @Query("DELETE FROM health_metric_entries")
    suspend fun deleteAll()
}
