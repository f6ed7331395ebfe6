/*
 * Gives Room access to the shots table: getAll is a Flow of every shot with the latest timestampMs
 * first, and getForPeptide is a Flow of one peptide's shots in no set order. The suspend calls
 * look up, insert and delete rows. Inserts replace a row whose key clashes. deleteForPeptide
 * removes every shot with that peptideId in one statement.
 */
package com.GQ.PineapplePeps.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.GQ.PineapplePeps.data.model.Shot

import kotlinx.coroutines.flow.Flow

@Dao
interface ShotDao {
    @Query("SELECT * FROM shots ORDER BY timestampMs DESC")
    fun getAll(): Flow<List<Shot>>

    @Query("SELECT * FROM shots WHERE peptideId = :peptideId")
    fun getForPeptide(peptideId: String): Flow<List<Shot>>

    @Query("SELECT * FROM shots WHERE id = :id")
    suspend fun getById(id: String): Shot?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(shot: Shot)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(shots: List<Shot>)

    @Delete
    suspend fun delete(shot: Shot)

    @Query("DELETE FROM shots WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM shots WHERE peptideId = :peptideId")
    suspend fun deleteForPeptide(peptideId: String)

    @Query("DELETE FROM shots")
    suspend fun deleteAll()
}
