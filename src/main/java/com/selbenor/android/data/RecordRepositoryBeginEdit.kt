/*
 * Clones a finished record into a draft under a fresh id, reattaches cloned photo rows to it, and
 * returns the reloaded draft.
 */
package com.selbenor.android.data

import java.util.UUID

// Copies a finished record and its photos into a new draft that can be edited separately.
internal suspend fun RecordRepository.beginEditBlock(originalId: String): RecordWithPhotos {
    val original = requireNotNull(dao.get(originalId))
    check(!original.record.isDraft)
    // At most one draft may exist at once, so a leftover draft makes this throw.
    check(dao.all().none { it.record.isDraft })
    val stagedId = UUID.randomUUID().toString()
    dao.insert(original.record.copy(id = stagedId, isDraft = true))
    original.photos.forEach { photo ->
        dao.insertPhoto(photo.copy(id = UUID.randomUUID().toString(), recordId = stagedId))
    }
    return requireNotNull(dao.get(stagedId))
}
