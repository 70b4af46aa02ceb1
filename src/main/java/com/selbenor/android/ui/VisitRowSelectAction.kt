/*
 * A no-argument callback that, each time it is invoked, passes the bound visit's id and the shared
 * showVisits state to setShowVisits.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableState
import com.selbenor.android.data.Appointment

internal class VisitRowSelectAction(
    private val visit: Appointment,
    private val showVisits: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        setShowVisits(showVisits, visit.id)
    }
}
