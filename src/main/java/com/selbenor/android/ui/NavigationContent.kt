/*
 * Chooses the top bar's leading control from the saved-detail flag and the active record: a tonal
 * back button, a plain text back button, or a circular settings surface. Both back controls hand
 * their clicks to navigateBack through small callable objects. Every control is disabled while the
 * records state reports busy.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NavigationContent(
    private val savedDetail: Boolean,
    private val state: State<RecordsState>,
    private val editingRecord: Boolean,
    private val vm: RecordsViewModel,
    private val tab: MutableIntState,
    private val showSettings: MutableState<Boolean>,
    private val confirmLeave: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (savedDetail) {
            FilledTonalIconButton(
                onClick = remember(state, editingRecord, vm, tab) {
                    BackNavigation(editingRecord, vm, state, confirmLeave, tab)
                },
                enabled = !recordsStateOf(state).busy,
                modifier = Modifier.padding(start = 12.dp).size(44.dp),
                colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                // The content description is null, so the icon carries no accessibility label of
                // its own.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        } else if (recordsStateOf(state).active != null) {
            TextButton(
                onClick = remember(state, editingRecord, vm, tab) {
                    BackLeaveAction(editingRecord, vm, state, confirmLeave, tab)
                },
                enabled = !recordsStateOf(state).busy,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        } else Surface(
            onClick = { setShowSettings(showSettings, true) },
            enabled = !recordsStateOf(state).busy,
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 3.dp,
            modifier = Modifier.padding(start = 16.dp).size(46.dp),
        ) {
            // The settings surface appears with no saved detail and no active record; clicking it
            // sets showSettings to true through setShowSettings.
            Icon(Icons.Filled.Settings, contentDescription = null)
        }
    }
}

internal fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) {
    showSettings.value = value
}
