/*
 * Lists stored appointments with status "past" as history rows, newest date first, or an
 * empty-state message when there are none. Edit and delete taps only assign the chosen appointment
 * to the matching MutableState, leaving the response to whoever observes it.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.ReminderPreferences

private class PastAppointmentsItem(
    private val store: ReminderPreferences,
    private val edit: MutableState<Appointment?>,
    private val delete: MutableState<Appointment?>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    @Composable
    override fun invoke(item: LazyItemScope, composer: Composer?, index: Int) {
        VisitGroup {
            val pastAppointments = store.appointments()
                .filter { it.status == "past" }
                .sortedWith(compareByDescending<Appointment> { it.date }.thenBy { it.id })
            pastAppointments.forEachIndexed { index, appointment ->
                if (index > 0) HorizontalDivider(Modifier.padding(start = 40.dp), color = formDividerColor())
                AppointmentHistoryRow(appointment, onEdit = { edit.value = appointment }, onDelete = { delete.value = appointment })
            }
            if (pastAppointments.isEmpty()) {
                Text(L("暂无复诊或费用记录"), modifier = Modifier.padding(vertical = 18.dp), color = formSecondaryColor())
            }
        }
    }
}
