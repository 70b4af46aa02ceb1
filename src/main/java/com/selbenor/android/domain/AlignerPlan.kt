/*
 * Models an aligner treatment plan and derives from it the current phase, the days per step, the
 * remaining days, a goal date, the next aligner position and a change reminder. In dual mode each
 * step is a soft phase followed by a hard phase, while single mode has one phase per step.
 * validated normalizes the phase and trims the text fields.
 */
package com.selbenor.android.domain

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

data class AlignerPlan(
    val total: Int = 0,
    val number: Int = 0,
    val singleDays: Int = 14,
    val mode: AlignerWearMode = AlignerWearMode.SINGLE,
    val phase: AlignerPhase = AlignerPhase.SINGLE,
    val softDays: Int = 7,
    val hardDays: Int = 3,
    val started: LocalDate? = null,
    val stage: String = "常规治疗阶段1",
    val wearHours: Int = 22,
    val brand: AlignerBrand = AlignerBrand.UNSPECIFIED,
    val customBrand: String = ""
) {
    /**
     * Single mode always yields SINGLE, and dual mode treats any stored phase other than HARD as
     * SOFT.
     */
    val currentPhase: AlignerPhase
        get() = when {
            mode == AlignerWearMode.SINGLE -> AlignerPhase.SINGLE
            phase == AlignerPhase.HARD -> AlignerPhase.HARD
            else -> AlignerPhase.SOFT
        }

    val stepDays: Int
        get() = if (mode == AlignerWearMode.SINGLE) singleDays else softDays + hardDays

    val phaseDays: Int
        get() = when (currentPhase) {
            AlignerPhase.SINGLE -> singleDays
            AlignerPhase.SOFT -> softDays
            AlignerPhase.HARD -> hardDays
        }

    /**
     * The start date counts as day 1; null when unstarted or starting after today.
     */
    fun currentDay(today: LocalDate): Long? =
        started?.takeIf { !it.isAfter(today) }?.let { ChronoUnit.DAYS.between(it, today) + 1 }

    fun remainingDays(today: LocalDate): Long? {
        if (total <= 0 || number <= 0 || stepDays <= 0 || phaseDays <= 0) return null
        // A number beyond total counts as finished.
        if (number > total) return 0L
        val day = currentDay(today) ?: return null
        val currentRemaining = (phaseDays - day).coerceAtLeast(0L)
        val followingPhase = if (currentPhase == AlignerPhase.SOFT) hardDays.toLong() else 0L
        // Example: dual mode, soft 7, hard 3, total 20, number 18, day 4 gives 2*10 + 3 + 3 = 26
        // days.
        return (total - number).toLong() * stepDays + currentRemaining + followingPhase
    }

    fun estimatedGoal(today: LocalDate): LocalDate? = remainingDays(today)?.let { today.plusDays(it) }

    fun nextPosition(): Pair<Int, AlignerPhase>? {
        if (number !in 1..1000) return null
        val next = when {
            currentPhase == AlignerPhase.SOFT -> number to AlignerPhase.HARD
            mode == AlignerWearMode.DUAL -> (number + 1) to AlignerPhase.SOFT
            else -> (number + 1) to AlignerPhase.SINGLE
        }
        // Moving from soft to hard on the same number is always allowed, while advancing requires
        // total unset or not exceeded.
        return next.takeIf { it.first <= 1000 && (it.first == number || total <= 0 || it.first <= total) }
    }

    fun validated(today: LocalDate): AlignerPlan {
        require(total in 0..1000)
        require(number in 1..1000)
        require(singleDays in 1..365)
        require(softDays in 1..365)
        require(hardDays in 1..365)
        require(wearHours in 1..24)
        require(stage.isNotBlank() && stage.trim().length <= 80)
        require(customBrand.trim().length <= 80)
        require(started != null && !started.isAfter(today))
        // Stores the derived phase, so a single-mode plan never keeps a leftover soft or hard
        // phase.
        return copy(phase = currentPhase, stage = stage.trim(), customBrand = customBrand.trim())
    }

    fun changeReminder(
        now: Long,
        hour: Int,
        minute: Int,
        zone: ZoneId = ZoneId.systemDefault()
    ): TimerReminder? {
        if (number <= 0 || phaseDays <= 0) return null
        val startDate = started ?: return null
        // The reminder fires on the last day of the current phase, counted from started, and
        // announces the change due tomorrow.
        val endDate = startDate.plusDays(phaseDays - 1L)
        val remindAt = endDate.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
        // Times already past produce no reminder.
        if (remindAt <= now) return null
        val text = if (currentPhase == AlignerPhase.SOFT) "明天更换本步硬膜" else "明天更换牙套"
        return TimerReminder(12, remindAt, text)
    }
}
