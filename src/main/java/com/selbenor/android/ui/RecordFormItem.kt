/*
 * Renders one record as a list item by placing RecordFormGroupContent inside a FormGroup and
 * passing every argument through unchanged.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selbenor.android.data.RecordWithPhotos

@Composable
fun LazyItemScope.RecordFormItem(
    record: RecordWithPhotos,
    state: RecordsState,
    viewModel: RecordsViewModel,
    showPhotos: MutableState<Boolean>,
    total: Int,
    chooseType: MutableState<Boolean>
) {
    // The lambda passes its own receiver first, then the caller's record, state, view model, both
    // toggles and the total.
    FormGroup(
        content = {
            RecordFormGroupContent(
                record,
                state,
                viewModel,
                showPhotos,
                total,
                chooseType
            )
        }
    )
}
