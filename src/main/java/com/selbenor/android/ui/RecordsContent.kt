/*
 * Draws the records screen from the current records state, handing it a tab callback that writes
 * the chosen index into the shared tab state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RecordsContent(
    private val vm: RecordsViewModel,
    private val recordsListState: LazyListState,
    private val tabDelegate: MutableIntState,
    private val stateDelegate: State<RecordsState>
) {
    @Composable
    operator fun invoke() {
        // Reading the value here makes this composable recompose whenever the records state
        // changes.
        val state = stateDelegate.value
        // Writes the selected tab back into the app's tab state
        val onSelectTab = remember(tabDelegate) { { selectedTab: Int -> tabDelegate.intValue = selectedTab } }
        // The list state comes from the constructor, so scroll position outlives each
        // recomposition.
        RecordsScreen(
            state = state,
            vm = vm,
            modifier = Modifier.widthIn(max = 440.dp),
            listState = recordsListState,
            onIndexChange = onSelectTab,
        )
    }
}
