/*
 * Keeps records and their photos in a Room database and the matching image files on disk
 * consistent with each other. Every public method runs through locked, so operations are
 * serialised on the IO dispatcher, and multi-step changes also run inside a Room transaction. A
 * draft is either a fresh record, or an EDITING copy made by beginEdit that points at the same
 * image files as the saved record; commitEdit then saves the copy and hands both ids to
 * dao.activate. After most changes, cleanup deletes files that no photo row still names.
 */
package com.selbenor.android.data

import android.net.Uri
import androidx.room.withTransaction
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.RecordObservation
import com.selbenor.android.platform.PreparedPhoto
import com.selbenor.android.ui.AppLanguage
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
    private val dao: RecordDao get() = db.records()

    // Runs every repository operation one at a time on the IO dispatcher.
    private suspend fun <T> locked(block: suspend () -> T): T = withContext(Dispatchers.IO) { mutex.withLock { block() } }

    /**
     * Returns the cleanup result, or false if cleanup threw.
     */
    suspend fun discardUnfinished(): Boolean = locked {
        db.withTransaction {
            // deleteUnsavedDrafts returns the removed drafts, which is the only way left to find
            // their photo and thumbnail files.
            dao.deleteUnsavedDrafts().forEach { v -> v.photos.forEach { files.delete(it.relativePath); files.delete(it.thumbnailPath) } }
        }
        // The database change has already committed here, so a cleanup failure is turned into
        // false rather than thrown.
        runCatching { cleanup() }.getOrDefault(false)
    }

    suspend fun recover(): Boolean = locked { cleanup() }

    /**
     * Lets code in the same module run several DAO calls under the repository lock.
     */
    internal suspend fun <T> exclusive(block: suspend (RecordDao) -> T): T = locked { block(dao) }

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
            language = AppLanguage.code(),
        )
        dao.insert(entity)
        requireNotNull(dao.get(entity.id))
    }

    suspend fun startDraftOnDate(date: LocalDate): RecordWithPhotos = locked {
        // LocalDate.MIN is refused explicitly.
        check(date != LocalDate.MIN) { "Invalid record date." }

        // This is local midnight as epoch millis; in a zone two hours ahead of UTC it falls at
        // 22:00 UTC on the previous day.
        val dayStart = date
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()

        // Any record for the same day with no progress photos, no active observations and a blank
        // note is returned instead of creating another one.
        dao.all().firstOrNull { saved ->
            saved.photos.none { it.isProgressPhoto } &&
                saved.activeObservations.isEmpty() &&
                saved.record.note.isBlank() &&
                saved.record.dayUTC == utcMillisForLocalDay(date)
        }?.let { return@locked it }

        // The new record's time is the chosen day's local midnight, not the current time.
        val entity = RecordEntity(
            id = UUID.randomUUID().toString(),
            createdAt = dayStart,
            language = AppLanguage.code(),
        )
        dao.insert(entity)
        requireNotNull(dao.get(entity.id))
    }

    suspend fun beginEdit(originalId: String): RecordWithPhotos = locked {
        // If originalId already names a draft, that draft is returned unchanged.
        db.withTransaction {
            dao.get(originalId)
                ?.takeIf { it.record.isDraft }
                ?.let { return@withTransaction it }
            val source = requireNotNull(dao.get(originalId)) { "Original record is missing." }
            check(!source.record.isDraft) { "Only a saved record can be edited." }
            check(source.photos.activePhotos().isNotEmpty()) { "A saved record must contain photos before editing." }
            // Copies the saved record into an EDITING draft linked by originalRecordId; language
            // is the current app language, not the source's.
            val entity = RecordEntity(
                id = UUID.randomUUID().toString(),
                lifecycleState = "EDITING",
                originalRecordId = originalId,
                createdAt = source.record.createdAt,
                note = source.record.note,
                alignerNumber = source.record.alignerNumber,
                alignerDay = source.record.alignerDay,
                treatmentStage = source.record.treatmentStage,
                dayUTC = source.record.dayUTC,
                selectedViews = source.record.selectedViews,
                language = AppLanguage.code(),
            )
            dao.insert(entity)
            // Photo rows are copied with the same file paths, so both records share the files, and
            // cleanup keeps a file while any row still names it.
            source.photos.map { photo ->
                PhotoEntity(
                    recordId = entity.id,
                    relativePath = photo.relativePath,
                    thumbnailPath = photo.thumbnailPath,
                    capturedAt = photo.capturedAt,
                    byteCount = photo.byteCount,
                    captureTarget = photo.captureTarget,
                    captureSource = photo.captureSource,
                )
            }.takeIf { it.isNotEmpty() }?.let { dao.insertPhotos(it) }
            requireNotNull(dao.get(entity.id))
        }
    }

    suspend fun commitEdit(
        originalId: String,
        stagedId: String,
        createdAt: Long,
        note: String,
        observations: List<RecordObservation>,
    ): Boolean = locked {
        db.withTransaction {
            val original = requireNotNull(dao.get(originalId)) { "Original record is missing." }
            val staged = requireNotNull(dao.get(stagedId)) { "Edited draft is missing." }
            // Only a draft created for this original can be committed over it.
            check(staged.record.isDraft && staged.record.originalRecordId == originalId)
            val stamp = RecordStampEntity(stagedId, observations, note)
            saveBlock(RecordInput(
                stagedId,
                staged.record.alignerNumber,
                staged.record.selectedViews,
                staged.record.treatmentStage,
                stamp,
                createdAt,
            ))
            // This runs in the same transaction as saveBlock, so the save and dao.activate either
            // both commit or both roll back.
            dao.activate(
                recordId = stagedId,
                originalId = originalId,
                archivedThumbnailPath = original.photos.firstOrNull()?.thumbnailPath,
                now = System.currentTimeMillis(),
            )
        }
        runCatching { cleanup() }.getOrDefault(false)
    }

    suspend fun updateObservations(id: String, observations: List<RecordObservation>): Unit = locked {
        db.withTransaction {
            val record = requireNotNull(dao.get(id)).record
            // Keeps the stored note and replaces only the observations.
            val stamp = RecordStampEntity(id, observations, record.note)
            saveBlock(RecordInput(id, record.alignerNumber, record.selectedViews, record.treatmentStage, stamp))
        }
    }

    suspend fun updateSavedInfo(id: String, edit: RecordInfoEdit): Unit = locked {
        db.withTransaction {
            dao.updateInfo(
                id = id,
                createdAt = edit.createdAt,
                alignerNumber = edit.alignerNumber,
                alignerDay = edit.alignerDay,
                treatmentStage = edit.treatmentStage,
                note = edit.note,
                dayUtc = utcMillisForLocalDay(edit.dayUtc),
            )
        }
    }

    suspend fun removeSavedPhoto(id: String, photoId: String): Boolean = locked {
        db.withTransaction {
            // An unknown id fails here with IllegalArgumentException.
            val state = requireNotNull(dao.get(id)?.record?.lifecycleState)
            check(state == "ACTIVE" || state == "EDITING") { "The archived original cannot be modified." }
            dao.removePhoto(photoId, System.currentTimeMillis())
        }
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
            db.withTransaction {
                check(dao.get(id)?.record?.isDraft == true) { "The record changed during import." }
                // Active photos for the same target are removed first, so each target ends up with
                // one active photo.
                val ignored = dao.activePhotos(id).filter { it.captureTarget == target.storageId }.map { it.id }
                if (ignored.isNotEmpty()) dao.removePhotos(ignored, System.currentTimeMillis())
                dao.insertPhoto(
                    PhotoEntity(
                        recordId = id,
                        relativePath = prepared.path,
                        thumbnailPath = prepared.thumbnail,
                        capturedAt = prepared.capturedAt,
                        byteCount = prepared.byteCount,
                        captureTarget = target.storageId,
                        captureSource = source,
                    ),
                )
            }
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
        db.withTransaction {
            val stamp = RecordStampEntity(id, observations, note)
            // Arguments that are left out reach saveBlock as null or empty lists.
            saveBlock(RecordInput(id, alignerNumber, selectedViews, treatmentStage, stamp, alignerDay = alignerDay))
        }
    }

    suspend fun deleteAll(): Boolean = locked {
        db.withTransaction {
            dao.all().forEach { v -> v.photos.forEach { files.delete(it.relativePath); files.delete(it.thumbnailPath) } }
            dao.deleteAll()
        }
        runCatching { cleanup() }.getOrDefault(false)
    }

    suspend fun delete(id: String): Boolean = locked {
        db.withTransaction {
            // An unknown id does nothing apart from the cleanup below.
            val value = dao.get(id) ?: return@withTransaction
            if (value.record.isDraft) {
                dao.delete(value.record)
                return@withTransaction
            }
            dao.restoreArchived(id, System.currentTimeMillis())
            val photos = dao.allPhotoReferences().activePhotos()
            // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. That is larger than Int.MAX_VALUE
            // (2,147,483,647), so the L suffixes keep the arithmetic in Long.
            dao.purgeRetired(System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1_000L, photos)
        }
        runCatching { cleanup() }.getOrDefault(false)
    }

    // Removes files on disk that no stored photo refers to any more.
    private suspend fun cleanup(): Boolean =
        files.reconcile(dao.allPhotos().flatMap { listOf(it.relativePath, it.thumbnailPath) }.toSet())
}
