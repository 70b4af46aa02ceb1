/*
 * Finalizes a draft: it checks photos and inputs, stores the trimmed treatment stage, then commits
 * the note, aligner data, observations and views in one call; an already saved record is left
 * unchanged.
 */
package com.selbenor.android.data

import com.selbenor.android.domain.RecordObservation
import java.io.IOException

internal suspend fun RecordRepository.save(
    id: String,
    alignerNumber: Int?,
    selectedViews: List<String>,
    treatmentStage: String?,
    note: String,
    observations: List<RecordObservation>,
    alignerDay: Int?
) {
    val aggregate = requireNotNull(dao.get(id))
    if (!aggregate.record.isDraft) return
    require(aggregate.photos.isNotEmpty())
    aggregate.photos.forEach {
        if (!files.exists(it.relativePath) || !files.exists(it.thumbnailPath)) throw IOException("Photo missing")
    }
    require(alignerNumber == null || alignerNumber in 1..1000)
    // An empty selection falls back to every photo's target; otherwise each photo's target must be
    // among the selected views.
    val views = selectedViews.ifEmpty { aggregate.photos.map { it.targetId } }
    require(aggregate.photos.all { views.contains(it.targetId) })
    // A blank stage becomes null.
    dao.update(aggregate.record.copy(treatmentStage = treatmentStage?.trim()?.takeIf { it.isNotEmpty() }))
    dao.commitDraft(
        id,
        note.trim(),
        alignerNumber,
        RecordMetadata.encode(observations),
        RecordMetadata.views(views),
        // The aligner day only counts together with an aligner number.
        alignerDay?.takeIf { alignerNumber != null && it > 0 }
    )
}
