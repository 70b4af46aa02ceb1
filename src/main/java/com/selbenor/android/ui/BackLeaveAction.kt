/*
 * Forwards an argument-free click to navigateBack with the captured editing flag, view model,
 * state, leave-confirmation flag and tab, the same call BackNavigation makes.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class BackLeaveAction(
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
