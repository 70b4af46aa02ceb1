/*
 * Attaches a prepared photo to one capture target of a draft record, clearing whatever that target
 * held and inserting a new photo row stamped with the current time.
 */
package com.selbenor.android.data

import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.platform.PreparedPhoto

internal suspend fun RecordRepository.importPhoto(
    id: String,
    target: CaptureTarget,
    prepared: PreparedPhoto,
    source: String
) {
    val aggregate = dao.get(id)
    val record = aggregate?.record
    // Throws IllegalStateException unless the record exists and is still a draft.
    check(aggregate != null && record != null && record.isDraft)
    // A target holds at most one photo, so the previous one is replaced.
    dao.removeTarget(id, target.stableId)
    dao.insertPhoto(
        PhotoEntity(
            id = prepared.id,
            recordId = id,
            targetId = target.stableId,
            relativePath = prepared.path,
            thumbnailPath = prepared.thumbnail,
            createdAt = System.currentTimeMillis(),
            source = source
        )
    )
}
