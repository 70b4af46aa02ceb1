/*
 * Draws the record at the given index of keyedItems as a RecordCard, along with the view model and
 * the state's busy flag at composition time.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selbenor.android.data.RecordWithPhotos

internal class RecordCardItem(
    private val keyedItems: List<RecordWithPhotos>,
    private val vm: RecordsViewModel,
    private val state: RecordsState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        RecordCard(keyedItems[index], vm, state.busy)
    }
}
