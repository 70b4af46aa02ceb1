/*
 * Gates captures and saves on Pro status.
 */
package com.selbenor.android.domain

import com.selbenor.android.data.VisitExpense

/** Rules for what may be captured and saved without Pro. */
object ProPolicy {
    /**
     * Without Pro, only targets with an ordinal below five qualify.
     */
    fun mayCapture(pro: Boolean, target: CaptureTarget): Boolean =
        pro || target.ordinal < 5

    /**
     * Without Pro, each item must be total, legacy, or equal to an original item.
     */
    fun maySaveExpenses(pro: Boolean, original: List<VisitExpense>, updated: List<VisitExpense>): Boolean =
        pro || updated.all { item -> item.categoryID == "total" || item.categoryID == "legacy" || item in original }

    fun maySavePhoto(pro: Boolean, adjustingStoredPhoto: Boolean): Boolean = pro || !adjustingStoredPhoto
}
