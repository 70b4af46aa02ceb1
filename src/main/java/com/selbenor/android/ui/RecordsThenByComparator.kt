/*
 * Wraps a comparator so that entries it ranks equal are then ordered by id, which gives ties a
 * fixed order.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.Appointment
import com.selbenor.android.data.RecordWithPhotos

import kotlin.comparisons.compareValues

// Breaks ties by the record id, or by the appointment id when there is no record.
class RecordsThenByComparator<T>(
    private val baseComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = baseComparator.compare(a, b)
        if (primary != 0) return primary
        // T must be a record/appointment Triple holding at least one of the two, otherwise the
        // cast or the !! throws.
        val idA = (a as Triple<String, RecordWithPhotos?, Appointment?>)
            .let { (_, r, ap) -> r?.record?.id ?: ap!!.id }
        val idB = (b as Triple<String, RecordWithPhotos?, Appointment?>)
            .let { (_, r, ap) -> r?.record?.id ?: ap!!.id }
        return compareValues(idA, idB)
    }
}
