/*
 * Sorts (record, photo) pairs so that photos whose targetId contains "profile" come first. All
 * other pairs compare as equal.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.data.RecordWithPhotos

/** Orders profile photos before all others. */
class ProfileFirstComparator :
    Comparator<Pair<RecordWithPhotos, PhotoEntity>> {
    /**
     * The arguments are swapped: since true > false, a profile photo on the left yields a negative
     * result.
     */
    override fun compare(
        left: Pair<RecordWithPhotos, PhotoEntity>,
        right: Pair<RecordWithPhotos, PhotoEntity>,
    ): Int = right.second.targetId.contains("profile").compareTo(
        left.second.targetId.contains("profile"),
    )
}
