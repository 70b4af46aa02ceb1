/*
 * Fills the top bar's trailing action row. A saved detail gets an info button and record actions.
 * With no active record, tab index 2 shows comparison export actions and tab index 3 shows the
 * angle toolbar.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ActionsContent(
    private val savedDetail: Boolean,
    private val showRecordGuide: MutableState<Boolean>,
    private val vm: RecordsViewModel,
    private val comparison: ComparisonSelection,
    private val angle: AngleViewModel,
    private val state: State<RecordsState>,
    private val tab: MutableIntState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // An active record without saved detail, or tabs 0 and 1, render no actions at all.
        if (savedDetail) {
            // The info button only sets showRecordGuide to true, through setShowRecordGuide.
            RecordInfoButton({ setShowRecordGuide(showRecordGuide, true) })
            RecordActions(recordsStateOf(state), vm)
        } else if (recordsStateOf(state).active == null && tabOf(tab) == 2) {
            ComparisonExportActions(recordsStateOf(state), comparison, vm)
        } else if (recordsStateOf(state).active == null && tabOf(tab) == 3) {
            AngleToolbar(angle)
        }
    }
}

internal fun setShowRecordGuide(showRecordGuide: MutableState<Boolean>, value: Boolean) {
    showRecordGuide.value = value
}
