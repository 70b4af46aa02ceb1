/*
 * Renders the record detail photos section as DetailPhotos in its false mode, a divider inset by
 * 16dp, and then a button that asks the view model to add more photos.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RecordPhotosItem(
    state: RecordsState,
    vm: RecordsViewModel,
    viewingPhoto: MutableState<String?>
) {
    DetailSection("照片") {
        // Tapping a photo writes its string into the caller's viewingPhoto state.
        DetailPhotos(state, vm, false) { viewingPhoto.value = it }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        // Disabled while state.busy is true, so addRecordPhotos cannot be triggered in that state.
        TextButton(
            onClick = vm::addRecordPhotos,
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().padding(8.dp)
        ) { Text(L("添加更多照片")) }
    }
}
