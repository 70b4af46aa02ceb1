/*
 * Maps capture targets to string resources, finds targets by stable id, and formats
 * epoch-millisecond times for display.
 */
package com.selbenor.android.ui

import com.selbenor.android.R
import com.selbenor.android.domain.CaptureTarget

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The when has no else branch, so a new target without a label fails to compile.
 */
fun CaptureTarget.label(): Int = when (this) {
    CaptureTarget.FRONT_BITE -> R.string.target_front
    CaptureTarget.FACE_RELAXED -> R.string.target_relaxed
    CaptureTarget.FACE_SMILE -> R.string.target_smile
    CaptureTarget.PROFILE_RIGHT -> R.string.target_profile_right
    CaptureTarget.PROFILE_LEFT -> R.string.target_profile_left
    CaptureTarget.ARCH_UPPER -> R.string.target_upper
    CaptureTarget.ARCH_LOWER -> R.string.target_lower
    CaptureTarget.BUCCAL_RIGHT -> R.string.target_buccal_right
    CaptureTarget.BUCCAL_LEFT -> R.string.target_buccal_left
}

/**
 * Returns null for an unknown id, and the first match in declaration order for a duplicate.
 */
fun captureTarget(id: String): CaptureTarget? = CaptureTarget.entries.firstOrNull { it.stableId == id }

/**
 * Medium date with short time, worded in the app locale but shown in the device's default time
 * zone.
 */
fun recordDate(time: Long): String = DateTimeFormatter
    .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
    .withLocale(appLocale())
    .format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()))
