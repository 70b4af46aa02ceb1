/*
 * Plans removal-limit reminders for today and tomorrow: a warning some minutes ahead and an alert
 * when the limit is reached. Each is kept only if it lies after now and inside its own day.
 */
package com.selbenor.android.domain

import java.time.ZoneId

fun timerReminderPlans(
    now: Long,
    removedToday: Long,
    limit: Long,
    advance: Boolean,
    due: Boolean,
    minutes: Int,
    zone: ZoneId = ZoneId.systemDefault(),
): List<TimerReminder> {
    val day = localRecordDay(now, zone)
    val tomorrow = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    val dayAfter = day.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli()
    val result = ArrayList<TimerReminder>()
    // Assumes removal continues from now. With a limit of 2 h, 1.5 h already removed and now at
    // 10:00, the alert is 10:30, and minutes = 15 puts id 10 at 10:15.
    val todayAlert = now + (limit - removedToday)

    // Only keeps reminders in the future and inside [from, until).
    fun add(
        id: Int,
        at: Long,
        until: Long,
        title: String,
        from: Long = day.atStartOfDay(zone).toInstant().toEpochMilli(),
    ) {
        if (at > now && at >= from && at < until) result.add(TimerReminder(id, at, title))
    }

    if (advance) add(10, todayAlert - minutes * 60_000L, tomorrow, "摘下时长即将达到上限")
    // An alert exactly at now would fail the at > now check, so it is moved one second ahead.
    if (due) add(11, if (todayAlert == now) now + 1000L else todayAlert, tomorrow, "今日摘下时长已达上限")
    if (advance) add(20, tomorrow + limit - minutes * 60_000L, dayAfter, "摘下时长即将达到上限", tomorrow)
    if (due) add(21, tomorrow + limit, dayAfter, "今日摘下时长已达上限", tomorrow)
    return result
}
