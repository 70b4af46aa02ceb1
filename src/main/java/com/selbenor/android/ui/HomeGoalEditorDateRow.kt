/*
 * Shows the row for the manual target date, editing the caller's string state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun ColumnScope.HomeGoalEditorDate(dateState: MutableState<String>) {
    // Writes through this delegate land directly in dateState.
    var date by dateState
    EditorDateRow(
        label = "目标日期",
        value = date,
        onPicked = { date = it },
    )
}
