/*
 * A full-width button that clears the visit date by writing an empty string into the caller's
 * shared state. A blank date makes LocalDate.parse fail, so the reminder preview in
 * NextVisitEditor then shows its empty-state message.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.NextVisitEditorClearButton(dateDelegate: MutableState<String>) {
    var date by dateDelegate
    TextButton(
        onClick = { date = "" },
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = 18.dp),
        content = { Text(L("清除日期")) }
    )
}
