/*
 * Immutable value for one saved treatment record with its text, media and scores; alignerNumber
 * may be null.
 */
package com.selbenor.android.domain

data class TreatmentRecord(
    val id: String,
    val createdAtEpochMillis: Long,
    val note: String,
    val selectedViewIds: List<String>,
    val observations: List<RecordObservation>,
    val photos: List<PhotoEntry>,
    val tags: List<String>,
    val painScore: Int,
    val alignerNumber: Int?,
)
