/*
 * Couples a record with one of its photos. The id is the record's id, and day() converts the
 * epoch-millisecond creation time to a local date.
 */
package com.selbenor.android.domain

import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.data.RecordWithPhotos
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class ComparisonItem(val record: RecordWithPhotos, val photo: PhotoEntity) {
    val id get() = record.record.id
    fun day(zone: ZoneId = ZoneId.systemDefault()): LocalDate = Instant.ofEpochMilli(record.record.createdAt).atZone(zone).toLocalDate()
}
