/*
 * Adds a tie-breaker to another comparator of pairs. A nonzero base result is returned unchanged;
 * on a tie, the newer createdAt sorts first.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.data.RecordWithPhotos
import kotlin.comparisons.compareValues

/** Falls back to newest record first when [baseComparator] sees a tie. */
class ThenByCreatedAtComparator(
    private val baseComparator: Comparator<Pair<RecordWithPhotos, PhotoEntity>>,
) : Comparator<Pair<RecordWithPhotos, PhotoEntity>> {
    override fun compare(
        left: Pair<RecordWithPhotos, PhotoEntity>,
        right: Pair<RecordWithPhotos, PhotoEntity>,
    ): Int {
        val baseComparison = baseComparator.compare(left, right)
        return if (baseComparison != 0) {
            baseComparison
        } else {
            // Passing right before left reverses the order: a left created later gives a negative
            // result and sorts earlier.
            compareValues(
                right.first.record.createdAt,
                left.first.record.createdAt,
            )
        }
    }
}
