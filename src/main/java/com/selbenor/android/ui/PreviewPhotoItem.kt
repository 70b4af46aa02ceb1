/*
 * Shows the photo of the selected item as a full-width, rounded image inside a lazy list.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.ComparisonItem

@Composable
internal fun LazyItemScope.PreviewPhotoItem(
    vm: RecordsViewModel,
    preview: ComparisonItem
) {
    // The item's stored relative path is turned into a usable path by the view model before it is
    // loaded.
    val path = vm.photoPath(preview.photo.relativePath)
    // The width-to-height ratio of about 1.78 (16:9) sets the shape, with the height capped at
    // 180dp, and the clip rounds the corners at 14dp.
    PhotoImage(path = path,
        description = L("所选照片预览"),
        modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp).aspectRatio(1.7777778f).clip(RoundedCornerShape(14.dp)),
        crop = true)
}
