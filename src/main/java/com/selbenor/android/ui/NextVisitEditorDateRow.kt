/*
 * Shows the row for the next visit date, editing the caller's string state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.time.LocalDate

@Composable
internal fun ColumnScope.NextVisitEditorDate(dateState: MutableState<String>) {
    var date by dateState
    // Today's date is passed as minimumDate and is read again on every recomposition.
    EditorDateRow(
        label = "复诊日期",
        value = date,
        minDate = LocalDate.now(),
        onPicked = { date = it },
    )
}
