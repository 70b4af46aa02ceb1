/*
 * Checks both rows and every draft photo's files, updates the original's fields from the arguments
 * and the draft's distinct photo targets, then swaps its photos for the draft's.
 */
package com.selbenor.android.data

import com.selbenor.android.domain.RecordObservation

// Writes the draft's values and photos back onto the original record, then removes the draft.
internal suspend fun RecordRepository.commitEditBlock(
    originalId: String,
    stagedId: String,
    createdAt: Long,
    observations: List<RecordObservation>,
    note: String
) {
    val original = requireNotNull(dao.get(originalId))
    val staged = requireNotNull(dao.get(stagedId))
    check(!original.record.isDraft)
    check(staged.record.isDraft)
    check(originalId != stagedId)
    require(createdAt > 0)
    staged.photos.forEach { photo ->
        check(files.exists(photo.relativePath)) { "Photo missing" }
        check(files.exists(photo.thumbnailPath)) { "Photo missing" }
    }
    val metadata = RecordMetadata.encode(observations)
    dao.update(
        original.record.copy(
            createdAt = createdAt,
            note = note.trim(),
            observationsJson = metadata,
            selectedViewsJson = RecordMetadata.views(staged.photos.map { it.targetId }.distinct())
        )
    )
    dao.removeAllPhotos(originalId)
    dao.delete(stagedId)
    // Uses the photo list loaded before the draft was deleted; photo ids stay the same and only
    // recordId changes.
    staged.photos.forEach { photo -> dao.insertPhoto(photo.copy(recordId = originalId)) }
}
