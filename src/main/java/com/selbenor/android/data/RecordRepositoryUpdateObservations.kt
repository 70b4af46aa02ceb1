/*
 * Replaces the encoded observations of a saved record; drafts and unknown ids throw instead.
 */
package com.selbenor.android.data

import com.selbenor.android.domain.RecordObservation

internal suspend fun RecordRepository.updateObservations(
    id: String,
    observations: List<RecordObservation>
) {
    val record = requireNotNull(dao.get(id)).record
    check(!record.isDraft)
    dao.update(record.copy(observationsJson = RecordMetadata.encode(observations)))
}
