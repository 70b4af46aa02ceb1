/*
 * Helpers for validating observations and picking an aligner number.
 */
@file:JvmName("ObservationCategoryKt")

package com.selbenor.android.domain

fun RecordObservation.validated(): RecordObservation {
    // Throws on a blank id or title, then trims the text fields.
    require(id.isNotBlank() && title.isNotBlank())
    return copy(title = title.trim(), location = location.trim(), note = note.trim())
}

fun alignerSnapshot(type: TreatmentType, number: Int): Int? {
    // Numbers outside 0..1000 throw, and zero yields null like non-aligner types.
    require(number in 0..1000)
    return if (type == TreatmentType.ALIGNER && number > 0) number else null
}
