/*
 * Day-based arithmetic for removal time, calendar grids and countdowns, all in a given zone.
 */
package com.selbenor.android.domain

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

fun removalMillisOnDay(start: Long, end: Long, day: LocalDate, zone: ZoneId): Long {
    // A non-positive start, or an end that is not after the start, counts as no removal.
    if (start <= 0L || end <= start) return 0L
    val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
    val nextDay = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    // Takes the overlap of the interval with the local day. For example, a removal from 23:00 to
    // 01:00 gives one hour on each of the two days.
    return (minOf(end, nextDay) - maxOf(start, dayStart)).coerceAtLeast(0L)
}

fun localRecordDay(timestamp: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
    Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate()

fun calendarCells(month: YearMonth): List<LocalDate?> =
    (List(month.atDay(1).dayOfWeek.value % 7) { null } +
        (1..month.lengthOfMonth()).map(month::atDay)).let {
            it + List((7 - it.size % 7) % 7) { null }
        }

fun availableRemovalMillis(day: LocalDate, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
    // The day must not be later than today.
    require(day <= localRecordDay(now, zone))
    val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
    val nextDay = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    // For today, this is the time since midnight. For a past day, it is the full length of that
    // day in the zone.
    return (minOf(now, nextDay) - dayStart).coerceAtLeast(0L)
}

fun correctedRemovalMillis(
    day: LocalDate,
    seconds: Double,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): Long {
    require(seconds.isFinite())
    val available = availableRemovalMillis(day, now, zone)
    // The result is capped at 24 hours, and negative input becomes 0.
    val dayLimit = available.coerceAtMost(24L * 60L * 60L * 1_000L)
    return (seconds * 1_000).coerceIn(0.0, dayLimit.toDouble()).toLong()
}

fun removalCountdownDeadline(start: Long, minutes: Int): Long =
    if (start > 0L) start + minutes.coerceIn(1, 180) * 60_000L else 0L
