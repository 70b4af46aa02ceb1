/*
 * Builds comparison data from records: the items for each target, the targets worth comparing, and
 * a chosen pair.
 */
package com.selbenor.android.domain

import com.selbenor.android.data.RecordWithPhotos
import java.time.ZoneId

/**
 * Drafts and records without a photo for this target are skipped. Only the first matching photo is
 * kept, and items are sorted by time, then id.
 */
fun comparisonItems(records: List<RecordWithPhotos>, target: CaptureTarget) =
    records.filter { !it.record.isDraft }
        .mapNotNull { item -> item.photos.firstOrNull { it.targetId == target.stableId }?.let { ComparisonItem(item, it) } }
        .sortedWith(compareBy<ComparisonItem>({ it.record.record.createdAt }, { it.id }))

/**
 * Keeps targets with photos on at least two distinct local days.
 */
fun comparisonTargets(records: List<RecordWithPhotos>, zone: ZoneId = ZoneId.systemDefault()) =
    CaptureTarget.entries.filter { target -> comparisonItems(records, target).map { it.day(zone) }.distinct().size >= 2 }

/**
 * First is the requested item or the earliest. Second is the requested item on another day, or
 * else the latest one on another day. Returns null if there is none, and the pair is ordered
 * oldest first.
 */
fun comparisonPair(items: List<ComparisonItem>, firstId: String?, secondId: String?): Pair<ComparisonItem, ComparisonItem>? {
    val first = items.firstOrNull { it.id == firstId } ?: items.firstOrNull() ?: return null
    val second = items.firstOrNull { it.id == secondId && it.day() != first.day() }
        ?: items.lastOrNull { it.day() != first.day() }
        ?: return null
    return if (first.record.record.createdAt <= second.record.record.createdAt) first to second else second to first
}
