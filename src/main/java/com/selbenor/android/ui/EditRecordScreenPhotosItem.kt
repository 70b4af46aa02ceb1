/*
 * Renders the edit screen's photos section. DetailPhotos runs in its true mode, a tap writes the
 * photo's string into the shared viewingPhoto state, and a full-width button returns the view
 * model to the SELECT capture step.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selbenor.android.data.CaptureStep

@Composable
internal fun LazyItemScope.EditRecordScreenPhotosItem(
    state: RecordsState,
    vm: RecordsViewModel,
    viewingPhoto: MutableState<String?>
) {
    DetailSection("照片") {
        DetailPhotos(state, vm, true) { viewingPhoto.value = it }
        TextButton(
            onClick = { vm.changeStep(CaptureStep.SELECT) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text(L("重选照片")) }
    }
}
