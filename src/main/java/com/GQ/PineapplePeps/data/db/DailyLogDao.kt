/*
 * Declares Room access to daily_logs: Flow reads that emit again whenever the table changes,
 * suspend lookups and writes, and deletes by row, by id or of everything.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.GQ.PineapplePeps.data.model.DailyLog
import kotlinx.coroutines.flow.Flow

@Dao
interface DailyLogDao {
    /**
     * Dates sort as text, so this order is chronological only if every date string uses one fixed,
     * zero-padded format.
     */
    @Query("SELECT * FROM daily_logs ORDER BY date ASC")
    fun getAll(): Flow<List<DailyLog>>

    /**
     * Returns a list because date is not unique, so one day can have several rows.
     */
    @Query("SELECT * FROM daily_logs WHERE date = :date ORDER BY date ASC")
    fun getForDate(date: String): Flow<List<DailyLog>>

    @Query("SELECT * FROM daily_logs WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): DailyLog?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(log: DailyLog)

    /**
     * REPLACE deletes any existing row with the same id and then inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(logs: List<DailyLog>)

    /**
     * Matches the row by its primary key id only; the other fields of log are not compared.
     */
    @Delete
    suspend fun delete(log: DailyLog)

    @Query("DELETE FROM daily_logs WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM daily_logs")
    suspend fun deleteAll()
}
