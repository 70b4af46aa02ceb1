/*
 * Renders one photo card inside a lazy list: a tappable thumbnail with a target badge, and one
 * action below it that depends on the mode. The editing flag switches between delete controls and
 * a value-edit button. Every clickable is disabled while state.busy is true, so no action starts
 * during an operation in progress. All actions go through vm.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.PhotoEntity
import com.selbenor.android.domain.CaptureTarget

/** 单枚照片缩略与跳转。 */
@Composable
private fun LazyItemScope.PhotoItem(
    index: Int,
    items: List<PhotoEntity>,
    state: RecordsState,
    onView: (String) -> Unit,
    editing: Boolean,
    vm: RecordsViewModel
) {
    // The photo is read by position, so index must be valid for items or this throws.
    val photo = items[index]
    // A null result means the targetId did not resolve. The badge then shows the raw id, and both
    // text buttons below are hidden.
    val target: CaptureTarget? = captureTarget(photo.targetId)
    Column(modifier = Modifier.width(160.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The clip comes before clickable so the ripple stays inside the rounded corners. A tap
        // passes the photo's id, not its index, to onView.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp)
                .clip(RoundedCornerShape(14.dp))
                .clickable(enabled = !state.busy) { onView(photo.id) }
        ) {
            // matchParentSize fills the box without changing its measured size, so the box stays
            // 110dp tall whatever the image size.
            PhotoImage(vm.photoPath(photo.thumbnailPath), L("记录照片"), Modifier.matchParentSize())
            // A translucent black pill at the bottom-left keeps the white badge text readable on
            // any photo.
            Surface(
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.55f),
                modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
            ) {
                // Shows the localized target label when captureTarget resolved, and otherwise
                // falls back to the raw targetId string.
                Text(
                    target?.let { stringResource(it.label()) } ?: photo.targetId,
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp)
                )
            }
            // In editing mode a red delete button sits at the top-right. Removal is keyed by
            // targetId, not by photo id.
            if (editing) {
                FilledIconButton(
                    onClick = { vm.removePhoto(photo.targetId) },
                    enabled = !state.busy,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(32.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    Icon(Icons.Default.Delete, contentDescription = "删除照片", modifier = Modifier.size(16.dp))
                }
            }
        }
        // Outside editing mode, a resolved target offers value editing through beginRecordEdit.
        if (!editing && target != null) {
            TextButton(
                onClick = { vm.beginRecordEdit(target) },
                enabled = !state.busy,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)
            ) { Text("编辑数值", style = MaterialTheme.typography.labelSmall) }
        }
        // In editing mode, a resolved target offers vm.editPhoto ("delete and take a new photo")
        // instead. This condition and the one above cannot both hold, so at most one text button
        // shows.
        if (editing && target != null) {
            TextButton(
                onClick = { vm.editPhoto(target) },
                enabled = !state.busy
            ) { Text("删除并拍新照", style = MaterialTheme.typography.labelSmall) }
        }
    }
}
