/*
 * Renders the appointment at a lazy-list index as an AppointmentCard; tapping it writes that
 * appointment into the shared manageIdDelegate state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selbenor.android.data.Appointment

class RecordsAppointmentItem(
    private val items: List<Appointment>,
    private val manageIdDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val appt = items[index]
        // Captures this row's appointment, so the click always stores the item shown here.
        val openVisit: () -> Unit = { manageIdDelegate.value = appt.id }
        AppointmentCard(
            visit = appt,
            onEdit = openVisit,
        )
    }
}
