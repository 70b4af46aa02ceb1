/*
 * Keeps records and their photos in a Room database and the matching image files on disk
 * consistent with each other. Every public method runs through locked, so operations are
 * serialised on the IO dispatcher, and multi-step changes also run inside a Room transaction. A
 * draft is either a fresh record, or a copy made by beginEdit that points at the same image files
 * as the saved record; commitEdit then writes the copy back onto the original and removes it. The
 * steps themselves are the RecordRepository*Block functions of this package. After most changes,
 * cleanup deletes files that no photo row still names.
 */
package com.selbenor.android.data

import android.net.Uri
import androidx.room.withTransaction
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.RecordObservation
import com.selbenor.android.platform.PreparedPhoto
import com.selbenor.android.ui.AppLanguage
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.selbenor.android.data.removeSavedPhoto as removeSavedPhotoBlock
import com.selbenor.android.data.save as saveBlock
import com.selbenor.android.data.startDraftOnDate as startDraftOnDateBlock
import com.selbenor.android.data.updateObservations as updateObservationsBlock

class RecordRepository(
    private val db: RecordDatabase,
    val files: PhotoFiles,
    private val importer: (Uri, CaptureTarget) -> PreparedPhoto,
) {
    /**
     * kotlinx Mutex is not reentrant, so code running under locked or exclusive must not call
     * another public method of this class, or it will suspend forever.
     */
    private val mutex = Mutex()
    /**
     * Asks the database for its DAO on every access instead of holding one.
     */
    internal val dao: RecordDao get() = db.records()

    // Runs every repository operation one at a time on the IO dispatcher.
    private suspend fun <T> locked(block: suspend () -> T): T = withContext(Dispatchers.IO) { mutex.withLock { block() } }

    /**
     * Returns the cleanup result, or false if cleanup threw.
     */
    suspend fun discardUnfinished(): Boolean = locked {
        // The drafts' photo rows go with them, and cleanup then deletes the files no row names.
        db.withTransaction { discardUnfinishedBlock() }
        // The database change has already committed here, so a cleanup failure is turned into
        // false rather than thrown.
        runCatching { cleanup() }.getOrDefault(false)
    }

    suspend fun recover(): Boolean = locked { cleanup() }

    /**
     * Lets code in the same module run several DAO calls under the repository lock.
     */
    internal suspend fun <T> exclusive(block: suspend (RecordDao) -> T): T = locked { exclusiveBlock(block) }

    suspend fun all(): List<RecordWithPhotos> = locked { dao.all() }

    /**
     * Reuses the first existing draft, so repeated calls do not pile up empty drafts.
     */
    suspend fun startDraft(): RecordWithPhotos = locked {
        dao.all().firstOrNull { it.record.isDraft }
            ?.also { return@locked it }
        val entity = RecordEntity(
            id = UUID.randomUUID().toString(),
            createdAt = System.currentTimeMillis(),
            contentLanguage = AppLanguage.code(),
        )
        dao.insert(entity)
        requireNotNull(dao.get(entity.id))
    }

    suspend fun startDraftOnDate(date: LocalDate): RecordWithPhotos = locked { startDraftOnDateBlock(date) }

    suspend fun beginEdit(originalId: String): RecordWithPhotos = locked {
        // The copy's photo rows name the same files, so both records share them, and cleanup
        // keeps a file while any row still names it.
        db.withTransaction { beginEditBlock(originalId) }
    }

    suspend fun commitEdit(
        originalId: String,
        stagedId: String,
        createdAt: Long,
        note: String,
        observations: List<RecordObservation>,
    ): Boolean = locked {
        db.withTransaction { commitEditBlock(originalId, stagedId, createdAt, observations, note) }
        runCatching { cleanup() }.getOrDefault(false)
    }

    suspend fun updateObservations(id: String, observations: List<RecordObservation>): Unit = locked {
        db.withTransaction { updateObservationsBlock(id, observations) }
    }

    suspend fun updateSavedInfo(id: String, edit: RecordInfoEdit): Unit = locked {
        db.withTransaction { applyRecordInfoEdit(id, edit) }
    }

    suspend fun removeSavedPhoto(id: String, photoId: String): Boolean = locked {
        db.withTransaction { removeSavedPhotoBlock(id, photoId) }
        runCatching { cleanup() }.getOrDefault(false)
    }

    /**
     * This is a read then a write with no transaction, protected only by the mutex.
     */
    suspend fun updateDraftTime(id: String, timestamp: Long): Unit = locked {
        val draft = requireNotNull(dao.get(id)).record
        check(draft.isDraft)
        // Timestamps later than now are rejected.
        require(timestamp <= System.currentTimeMillis())
        dao.update(draft.copy(createdAt = timestamp))
    }

    suspend fun updateNote(id: String, note: String): Unit = locked { dao.updateDraftNote(id, note) }

    suspend fun importPhoto(
        id: String,
        target: CaptureTarget,
        uri: Uri,
        source: String = "PHOTO_LIBRARY",
    ): Unit = locked {
        check(dao.get(id)?.record?.isDraft == true)
        // The importer runs before any transaction is opened, and the draft state is checked again
        // inside it.
        val prepared = importer(uri, target)
        try {
            // Both files must exist before any row refers to them.
            check(files.exists(prepared.path) && files.exists(prepared.thumbnail))
            // The photo earlier held by the same target is replaced, so each target keeps one.
            db.withTransaction { importPhoto(id, target, prepared, source) }
        } catch (error: Throwable) {
            // Reconciling after a failure drops prepared files that no row refers to; the original
            // error is then rethrown.
            runCatching { cleanup() }
            throw error
        }
        runCatching { cleanup() }
    }

    suspend fun removePhoto(id: String, targetId: String): Boolean = locked {
        check(dao.get(id)?.record?.isDraft == true)
        dao.removeTarget(id, targetId)
        // Unlike the other methods, this cleanup is not wrapped, so its failure reaches the
        // caller.
        cleanup()
    }

    suspend fun save(
        id: String,
        note: String,
        alignerNumber: Int? = null,
        observations: List<RecordObservation> = emptyList(),
        selectedViews: List<String> = emptyList(),
        alignerDay: Int? = null,
        treatmentStage: String? = null,
    ): Unit = locked {
        db.withTransaction { saveBlock(id, alignerNumber, selectedViews, treatmentStage, note, observations, alignerDay) }
    }

    suspend fun deleteAll(): Boolean = locked {
        db.withTransaction { deleteAllBlock() }
        runCatching { cleanup() }.getOrDefault(false)
    }

    suspend fun delete(id: String): Boolean = locked {
        // The photo rows go through the foreign key's cascade; their files through cleanup. An
        // unknown id does nothing apart from the cleanup.
        db.withTransaction { deleteBlock(id) }
        runCatching { cleanup() }.getOrDefault(false)
    }

    // Removes files on disk that no stored photo refers to any more.
    private suspend fun cleanup(): Boolean =
        files.reconcile(dao.allPhotos().flatMap { listOf(it.relativePath, it.thumbnailPath) }.toSet())
}
