/*
 * A callback that hands the id of a record entry's Appointment, the third element of the triple,
 * to setShowVisits.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableState
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.RecordWithPhotos

internal class EntryVisitSelectAction(
    private val entry: Triple<Long, RecordWithPhotos, Appointment?>,
    private val showVisits: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // This requires the triple to hold a non-null Appointment; if it is null, the !! throws a
        // NullPointerException.
        setShowVisits(showVisits, entry.third!!.id)
    }
}
