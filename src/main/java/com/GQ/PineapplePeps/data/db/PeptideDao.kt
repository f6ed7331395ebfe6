/*
 * Gives Room access to the peptides table: getAll is a Flow of every row, and the suspend calls
 * look up, write and delete rows. Both inserts replace any row with a clashing key, so they also
 * act as updates. update and delete match rows by the entity's primary key. getAll has no ORDER
 * BY, so its row order is unspecified.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.GQ.PineapplePeps.data.model.Peptide

import kotlinx.coroutines.flow.Flow

@Dao
interface PeptideDao {
    @Query("SELECT * FROM peptides")
    fun getAll(): Flow<List<Peptide>>

    @Query("SELECT * FROM peptides WHERE id = :id")
    suspend fun getById(id: String): Peptide?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(peptide: Peptide)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(peptides: List<Peptide>)

    @Update
    suspend fun update(peptide: Peptide)

    @Delete
    suspend fun delete(peptide: Peptide)

    @Query("DELETE FROM peptides WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM peptides")
    suspend fun deleteAll()
}
