/*
 * Chooses photos and a frame size for time-lapse playback.
 */
package com.selbenor.android.domain

import com.selbenor.android.data.RecordWithPhotos
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

fun timelapseCandidates(
    records: List<RecordWithPhotos>,
    target: CaptureTarget,
    zone: ZoneId = ZoneId.systemDefault(),
): List<ComparisonItem> {
    val daysWithPhotos = HashSet<LocalDate>()
    // HashSet.add returns false for a day it has already seen, so only the first item for each
    // local day is kept, in the order that comparisonItems returns them.
    return comparisonItems(records, target).filter { daysWithPhotos.add(it.day(zone)) }
}

fun timelapseTargets(records: List<RecordWithPhotos>): List<CaptureTarget> =
    CaptureTarget.entries.filter { timelapseCandidates(records, it).size >= TimelapseOptions.MINIMUM_DAYS }

fun timelapseRange(
    values: List<ComparisonItem>,
    startId: String?,
    endId: String?,
): List<ComparisonItem> {
    if (values.isEmpty()) return emptyList()
    // An id that is missing or not found falls back to the first or last item.
    val start = values.indexOfFirst { it.id == startId }.takeIf { it >= 0 } ?: 0
    val end = values.indexOfFirst { it.id == endId }.takeIf { it >= 0 } ?: values.lastIndex
    // Swapped ids are put back in order, and the range includes both ends.
    return values.subList(minOf(start, end), maxOf(start, end) + 1)
}

fun timelapseCanvas(aspect: Float, longSide: Int = 1080): Pair<Int, Int> {
    require(aspect.isFinite() && aspect > 0f && longSide >= 2)
    // Rounds to the nearest even number, with a minimum of 2.
    fun even(value: Float) = (value / 2).roundToInt().times(2).coerceAtLeast(2)
    return if (aspect >= 1f) {
        // With 16:9 and 1080, the height 607.5 rounds to 608.
        even(longSide.toFloat()) to even(longSide / aspect)
    } else {
        even(aspect * longSide) to even(longSide.toFloat())
    }
}
