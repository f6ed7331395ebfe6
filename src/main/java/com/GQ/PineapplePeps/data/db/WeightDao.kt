/*
 * Declares Room access to the weight_entries table: inserts that replace conflicting rows, a
 * newest-first observable list, lookup by id, and single or full deletes.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.GQ.PineapplePeps.data.model.WeightEntry
import kotlinx.coroutines.flow.Flow

@Dao
interface WeightDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: WeightEntry)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entries: List<WeightEntry>)

    /**
     * Returns a Flow that emits the whole table ordered by newest timestamp first, and emits again
     * as the table changes.
     */
    @Query("SELECT * FROM weight_entries ORDER BY timestampMs DESC")
    fun getAll(): Flow<List<WeightEntry>>

    @Query("SELECT * FROM weight_entries WHERE id = :id")
    suspend fun getById(id: String): WeightEntry?

    @Delete
    suspend fun delete(entry: WeightEntry)

    @Query("DELETE FROM weight_entries")
    suspend fun deleteAll()

    @Query("DELETE FROM weight_entries WHERE id = :id")
    suspend fun deleteById(id: String)
}
