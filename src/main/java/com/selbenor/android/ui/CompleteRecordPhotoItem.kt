/*
 * Renders one saved photo as an item in a lazy list. It shows a heading, a cropped 160dp thumbnail
 * and a row of action buttons. Every action goes through the view model. Replace and remove are
 * both disabled while the shared state is busy.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.data.PhotoEntity

@Composable
fun LazyItemScope.CompleteRecordPhotoItem(
    items: List<PhotoEntity>,
    index: Int,
    vm: RecordsViewModel,
    showPhotos: MutableState<Boolean>,
    state: RecordsState
) {
    // Assumes index is within items; an out-of-range index throws.
    val photo = items[index]
    val target = captureTarget(photo.targetId)
    // When captureTarget cannot resolve the id, the raw targetId is shown instead of a localized
    // label.
    Text(target?.let { stringResource(it.label()) } ?: photo.targetId)
    PhotoImage(
        path = vm.photoPath(photo.thumbnailPath),
        description = stringResource(R.string.saved_photo),
        modifier = Modifier.fillMaxWidth().height(160.dp),
        crop = true
    )
    Row(verticalAlignment = Alignment.Top) {
        // Replace appears only when the photo's id resolves to a known capture target, because
        // setTarget needs one.
        target?.let {
            TextButton(
                onClick = CompleteRecordScreenEditPhotoAction(vm, it, showPhotos),
                enabled = !state.busy
            ) { Text(stringResource(R.string.replace_photo)) }
        }
        // Remove is shown even for unresolved targets.
        TextButton(onClick = CompleteRecordScreenRemovePhotoAction(vm, photo), enabled = !state.busy) {
            Text(stringResource(R.string.remove_photo))
        }
    }
}
