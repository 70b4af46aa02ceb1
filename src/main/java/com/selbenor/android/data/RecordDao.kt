/*
 * Room data-access interface for the records and photos tables. Reads load each record together
 * with its photos, ordered newest first. Drafts are turned into saved records by commitDraft, and
 * their note can be edited only while they are still drafts.
 */
package com.selbenor.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface RecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: RecordEntity)

    @Update
    suspend fun update(record: RecordEntity)

    /**
     * Removing a record also removes its photo rows, through the ON DELETE CASCADE foreign key
     * that is enabled on open.
     */
    @Query("DELETE FROM records WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM photos WHERE recordId = :id")
    suspend fun removeAllPhotos(id: String)

    /**
     * Reads records and their photos inside one transaction, so each record's photo list matches
     * the same snapshot.
     */
    @Transaction
    @Query("SELECT * FROM records ORDER BY createdAt DESC")
    suspend fun all(): List<RecordWithPhotos>

    @Transaction
    @Query("SELECT * FROM records WHERE id = :id")
    suspend fun get(id: String): RecordWithPhotos?

    @Query("SELECT * FROM photos")
    suspend fun allPhotos(): List<PhotoEntity>

    /**
     * Because of the unique index on (recordId, targetId), a second photo for the same target
     * replaces the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPhoto(photo: PhotoEntity)

    @Query("DELETE FROM photos WHERE recordId = :recordId AND targetId = :targetId")
    suspend fun removeTarget(recordId: String, targetId: String)

    // Turns a draft into a saved record with its final values.
    @Query("UPDATE records SET isDraft = 0, note = :note, alignerNumber = :alignerNumber, alignerDay = :alignerDay, observationsJson = :observations, selectedViewsJson = :views WHERE id = :id")
    suspend fun commitDraft(id: String, note: String, alignerNumber: Int?, observations: String, views: String, alignerDay: Int?)

    /**
     * Has no effect on a record whose isDraft is already 0.
     */
    @Query("UPDATE records SET note = :note WHERE id = :id AND isDraft = 1")
    suspend fun updateDraftNote(id: String, note: String)
}
