/*
 * A callback bound to one Appointment; every call hands that visit's id to setShowVisits along
 * with the showVisits state, exactly as VisitRowSelectAction does.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableState
import com.selbenor.android.data.Appointment

internal class VisitCardSelectAction(
    private val visit: Appointment,
    private val showVisits: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        setShowVisits(showVisits, visit.id)
    }
}
