/*
 * Renders the scrollable body of the appointment manager as a lazy column of six items in a fixed
 * order, each a composable value. The store and state holders from the constructor go only to the
 * items that need them; `edit` is shared by the reminder settings and the appointments items.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbenor.android.data.Appointment
import com.selbenor.android.data.ReminderPreferences

internal class AppointmentManagerListContent(
    private val listState: LazyListState,
    private val store: ReminderPreferences,
    private val statistics: MutableState<Boolean>,
    private val edit: MutableState<Appointment?>,
    private val reminders: MutableState<Boolean>,
    private val delete: MutableState<Appointment?>
) : (@Composable (PaddingValues) -> Unit) {
    /**
     * The Scaffold padding is applied as a modifier and the 16 dp content padding sits inside it.
     * The caller supplies `listState`, so it owns the scroll position.
     */
    @Composable
    override fun invoke(padding: PaddingValues) = LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header and subtitle are passed as objects without arguments, unlike the items below.
        item(content = AppointmentManagerHeaderContent)
        item(content = AppointmentManagerSubtitleContent)
        item(content = AppointmentManagerStatisticsContent(store, statistics))
        item(content = AppointmentManagerReminderSettingsContent(edit, store, reminders))
        item(content = AppointmentManagerSectionHeaderContent)
        // The whole appointments section is a single lazy item, so it is composed as one unit
        // rather than one item per appointment.
        item(content = AppointmentManagerAppointmentsContent(store, edit, delete))
    }
}
