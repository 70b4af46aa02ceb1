/*
 * Computes reminder trigger times in epoch milliseconds from a date or a daily or weekly clock
 * time. The caller supplies `now` and the zone, so results can be tested for a fixed time.
 */
package com.selbenor.android.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun appointmentReminderPlans(
    date: LocalDate,
    hour: Int,
    minute: Int,
    enabledDays: Set<Int>,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): List<ReminderPlan> =
    listOf(3, 1, 0).mapIndexedNotNull { index, daysBefore ->
        val epochMillis = date.minusDays(daysBefore.toLong())
            .atTime(hour, minute)
            .atZone(zone)
            .toInstant()
            .toEpochMilli()
        // Offsets that are not enabled, and times already at or before `now`, yield no plan.
        if (daysBefore !in enabledDays || epochMillis <= now) return@mapIndexedNotNull null
        ReminderPlan(index + 1, epochMillis, when (daysBefore) {
            3 -> "距离复诊还有三天"
            1 -> "明天复诊"
            else -> "今天是复诊日"
        })
    }

fun nextRecordReminder(
    hour: Int,
    minute: Int,
    weekly: Boolean,
    weekday: Int,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): Long {
    var date = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    repeat(8) {
        val epochMillis = date.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
        // Maps the ISO day numbers (Monday 1 to Sunday 7) to Sunday 1 through Saturday 7. For
        // example, Monday becomes 2.
        val calendarWeekday = date.dayOfWeek.value % 7 + 1
        if (epochMillis > now && (!weekly || calendarWeekday == weekday)) return epochMillis
        date = date.plusDays(1)
    }
    error("No reminder date")
}
