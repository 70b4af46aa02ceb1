/*
 * Orders photos by capture-target ordinal; unresolved ids compare as null and sort first.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.PhotoEntity

private class PhotoTargetOrder : Comparator<PhotoEntity> {
    override fun compare(a: PhotoEntity, b: PhotoEntity): Int =
        compareValues(captureTarget(a.targetId)?.ordinal, captureTarget(b.targetId)?.ordinal)
}
