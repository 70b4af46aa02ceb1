/*
 * Builds the appointment manager screen as a composable function object. Invoking it lays out a
 * Material3 Scaffold whose top and bottom bars are function objects built from the constructor
 * callbacks, and whose body is the list content. The store and state holders are passed straight
 * through to the list, so they are read and written there, not here.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selbenor.android.data.Appointment
import com.selbenor.android.data.ReminderPreferences

// Scaffold of the appointment manager: title bar, bottom navigation and the appointment list.
internal class AppointmentManagerScaffoldContent(
    private val titleCollapsed: State<Boolean>,
    private val onClose: () -> Unit,
    private val onNavigate: (Int) -> Unit,
    private val onNew: () -> Unit,
    private val listState: LazyListState,
    private val store: ReminderPreferences,
    private val statistics: MutableState<Boolean>,
    private val edit: MutableState<Appointment?>,
    private val reminders: MutableState<Boolean>,
    private val delete: MutableState<Appointment?>
) : (@Composable () -> Unit) {
    /**
     * New bar objects are created on each recomposition; each is a composable function value given
     * to a Scaffold slot.
     */
    @Composable
    override fun invoke() = Scaffold(
        containerColor = completionBackground(),
        topBar = AppointmentManagerTitleContent(titleCollapsed, onClose),
        bottomBar = AppointmentManagerNavigationContent(onNavigate, onNew, onClose)
    ) {
        // Scaffold passes its inner padding as `it`, which the list applies so items stay clear of
        // the bars.
        AppointmentManagerListContent(listState, store, statistics, edit, reminders, delete)(it)
    }
}
