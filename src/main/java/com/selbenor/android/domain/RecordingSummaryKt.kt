/*
 * Turns record timestamps into a count of distinct local days and a count of records on a given
 * day.
 */
package com.selbenor.android.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun recordingSummary(
    times: List<Long>,
    today: LocalDate,
    zone: ZoneId,
): RecordingSummary {
    // Converts each epoch-millisecond time to its calendar date in the given zone, so a record
    // just after local midnight counts for the new day.
    val days = times.map { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
    return RecordingSummary(
        recordedDays = days.toSet().size,
        todayCount = days.count { it == today },
    )
}
