/*
 * Lays out the appointment editor screen as a Scaffold with a top bar that handles saving and
 * validation, a bottom bar for navigation and new entries, and a scrolling column of editor
 * sections. The caller owns every MutableState passed in. Sections and bars read and write those
 * states directly, so a change made in one section shows up in the others and in the top bar.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.ExpenseDraft
import com.selbenor.android.data.VisitExpense

/**
 * Every parameter goes unchanged to a bar or a section. Both visit and current are passed on
 * separately, and this function never derives one from the other.
 */
@Composable
internal fun AppointmentEditorScaffold(
    visit: Appointment,
    onClose: () -> Unit,
    current: Appointment,
    access: ProAccess,
    valid: Boolean,
    onSave: (Appointment, String) -> Unit,
    nextDateDelegate: MutableState<String>,
    setsNextDelegate: MutableState<Boolean>,
    validationDelegate: MutableState<String>,
    onNavigate: (Int) -> Unit,
    onNew: () -> Unit,
    dateDelegate: MutableState<String>,
    noteDelegate: MutableState<String>,
    currencyDelegate: MutableState<String>,
    draftsDelegate: MutableState<List<ExpenseDraft>>,
    amountDelegate: MutableState<String>,
    items: List<VisitExpense>,
    pickerDelegate: MutableState<Boolean>,
    vm: RecordsViewModel,
    onOpenRecord: (String) -> Unit,
    onAddPhotos: (Appointment) -> Unit,
    onDelete: (() -> Unit)?,
    colorsDelegate: MutableState<Map<String, String>>
) {
        // This colour is read each time the function recomposes and fills the area behind both
        // bars and the list.
        val completionBackground = completionBackground()
        Scaffold(
            topBar = {
                AppointmentEditorTopBar(
                    visit,
                    onClose,
                    current,
                    access,
                    valid,
                    onSave,
                    nextDateDelegate,
                    setsNextDelegate,
                    validationDelegate
                )
            },
            bottomBar = {
                AppointmentEditorBottomBar(onNavigate, onNew)
            },
            containerColor = completionBackground
        ) { padding ->
            val content: LazyListScope.() -> Unit = remember(
                visit,
                dateDelegate,
                noteDelegate,
                currencyDelegate,
                draftsDelegate,
                amountDelegate,
                items,
                access,
                pickerDelegate,
                vm,
                onOpenRecord,
                current,
                valid,
                onAddPhotos,
                setsNextDelegate,
                nextDateDelegate,
                onDelete
            ) {
                {
                    // remember caches the list builder and rebuilds it only when one of its keys
                    // changes. The delegates stay the same MutableState objects between
                    // recompositions, so editing a field updates the sections that read it without
                    // rebuilding the builder.
                    item { AppointmentEditorItem1(visit, dateDelegate) }
                    item { AppointmentEditorItem2(visit, noteDelegate) }
                    // This section gets the saved expense items together with the drafts, currency
                    // and amount states.
                    item { AppointmentEditorItem3(currencyDelegate, amountDelegate, items, draftsDelegate) }
                    item { AppointmentEditorItem4(draftsDelegate) }
                    item { AppointmentEditorItem5(visit) }
                    // This section writes to the same drafts, amount and currency states as item
                    // 3, so either one can change what the other shows.
                    item { AppointmentEditorItem6(access, pickerDelegate, draftsDelegate, colorsDelegate, amountDelegate, currencyDelegate) }
                    // For expense-only appointments, items 7 and 8 are left out of the list
                    // entirely rather than hidden.
                    if (!visit.expenseOnly) {
                        item { AppointmentEditorItem7(vm, onOpenRecord, current, access, visit, valid, onAddPhotos, dateDelegate, validationDelegate) }
                    }
                    if (!visit.expenseOnly) {
                        item { AppointmentEditorItem8(nextDateDelegate, setsNextDelegate) }
                    }
                    // The delete section appears only when the caller supplies onDelete.
                    if (onDelete != null) {
                        item { AppointmentEditorItem9(onDelete) }
                    }
                }
            }
            // padding keeps the Scaffold bars from covering the list, and imePadding moves content
            // above the on-screen keyboard. Inside the scroll area there is 16dp on each side,
            // 24dp at top and bottom, and 24dp between sections.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                content = content
            )
        }
    }
