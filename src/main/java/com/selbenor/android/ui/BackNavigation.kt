/*
 * Wraps navigateBack as a no-argument callback that captures the editing flag, view model, state,
 * leave-confirmation flag and tab for a later click.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class BackNavigation(
    private val editingRecord: Boolean,
    private val vm: RecordsViewModel,
    private val state: State<RecordsState>,
    private val confirmLeave: MutableState<Boolean>,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        navigateBack(editingRecord, vm, state, confirmLeave, tab)
    }
}
