/*
 * Shows a full-width text button that clears the goal date held in the caller's state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.HomeGoalEditorReset(dateState: MutableState<String>) {
    TextButton(
        onClick = { dateState.value = "" },
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = 18.dp),
    ) { ResetButtonLabel(MaterialTheme.colorScheme.primary) }
}
