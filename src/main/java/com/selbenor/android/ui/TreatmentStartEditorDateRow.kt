/*
 * A date row bound to the caller's date string, where the edited date cannot be later than today.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.time.LocalDate

@Composable
internal fun ColumnScope.TreatmentStartEditorDateRow(dateDelegate: MutableState<String>) {
    var date by dateDelegate
    // Read from the system clock in the default zone on each recomposition, so the cap moves
    // forward once the day changes.
    val today = LocalDate.now()
    EditorDateRow(
        label = "第一次佩戴牙套的日期",
        value = date,
        maxDate = today,
        onPicked = { date = it }
    )
}
