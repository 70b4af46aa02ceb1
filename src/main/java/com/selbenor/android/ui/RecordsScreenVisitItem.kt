/*
 * Draws the appointment card for one list index. Each card gets a toggle bound to the shared
 * showVisits flag.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class RecordsScreenVisitItem(
    private val items: List<com.selbenor.android.data.Appointment>,
    private val showVisits: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val visit = items[i]
        // Remembering the toggle on both showVisits and the visit keeps one instance across
        // recompositions of the same visit.
        com.selbenor.android.ui.AppointmentCard(visit, remember(showVisits, visit) { RecordsVisitToggle(visit, showVisits) })
    }
}
