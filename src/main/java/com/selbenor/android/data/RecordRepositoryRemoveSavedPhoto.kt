/*
 * Deletes one photo from a saved record, then recomputes the record's views from the other photos'
 * targets.
 */
package com.selbenor.android.data

internal suspend fun RecordRepository.removeSavedPhoto(id: String, photoId: String) {
    val aggregate = requireNotNull(dao.get(id))
    check(!aggregate.record.isDraft)
    // Throws when the photo id isn't among this record's photos.
    val photo = requireNotNull(aggregate.photos.find { it.id == photoId })
    dao.removeTarget(id, photo.targetId)
    dao.update(
        aggregate.record.copy(
            selectedViewsJson = RecordMetadata.views(
                aggregate.photos.filterNot { it.id == photoId }.map { it.targetId }
            )
        )
    )
}
