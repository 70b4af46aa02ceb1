/*
 * Builds a removal status for a finished past aligner day when wear time was recorded or marked
 * known, and otherwise returns null.
 */
package com.selbenor.android.domain

import java.time.LocalDate

private const val HOUR_MILLIS = 60L * 60L * 1000L

fun completedWearStatus(
    day: LocalDate,
    today: LocalDate,
    isAligner: Boolean,
    elapsedMillis: Long,
    dailyWearHours: Int,
    known: Boolean = false
): RemovalStatus? =
    if (isAligner && day.isBefore(today) && (elapsedMillis > 0L || known)) {
        RemovalStatus(elapsedMillis, dailyWearHours)
    } else {
        null
    }
