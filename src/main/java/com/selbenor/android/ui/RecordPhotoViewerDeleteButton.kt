/*
 * Button that asks the view model to remove the current saved photo and reports the outcome
 * through shared state.
 */
package com.selbenor.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RecordPhotoViewerDeleteButton(
    busy: Boolean,
    vm: RecordsViewModel,
    id: String,
    close: () -> Unit,
    deletingId: MutableState<String?>,
    result: MutableState<String?>
) {
    // Disabled while busy, so another action cannot start a second delete.
    TextButton(
            onClick = {
                vm.removeSavedPhoto(
                    id,
                    {
                        // Failure path: clearing deletingId ends the pending-delete state whatever
                        // the outcome.
                        deletingId.value = null
                        // Sets a user-facing message that deletion failed and to try again later.
                        result.value = "删除失败，请稍后重试。"
                    },
                    {
                        deletingId.value = null
                        // Success path: the viewer closes once the photo is gone.
                        close()
                    }
                )
            },
            enabled = !busy
        ) { Text(text = "删除") }
}
