/*
 * Builds one pager page. It looks up the photo for the page index and keeps zoom and offset state
 * keyed by that photo's id. It then passes that state to PhotoZoomContent inside a clipped,
 * full-size box whose constraints give the pixel size used for the pan bounds.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import com.selbenor.android.data.PhotoEntity

internal class PhotoPagerPage(
    private val photos: List<PhotoEntity>,
    private val vm: RecordsViewModel,
) {
    @Composable
    /**
 * 水平分页中的单页照片，按照片 id 记住该页的缩放与偏移。
 *
 * 构造参数：
 * - `photos`：照片实体列表，页码与该列表一一对应。
 * - `vm`：负责把相对路径解析为照片路径。
 */
    fun PagerScope.PhotoPagerPage(page: Int) {
        val photoId = photos[page].id
        // Keying remember on the photo id resets zoom to 1 and offset to zero when the page shows
        // a different photo. A new photo does not carry over the previous photo's transform.
        val zoom = remember(photoId) { mutableFloatStateOf(1f) }
        val offset = remember(photoId) { mutableStateOf(Offset.Zero) }
        // clipToBounds stops a zoomed image from drawing over the neighbouring pages.
        BoxWithConstraints(
            Modifier.fillMaxSize().clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            // A new wrapper is built on each recomposition, which is harmless because all state is
            // held in zoom and offset.
            with(PhotoZoomContent(zoom, offset, vm, photos, page)) { PhotoZoomContent() }
        }
    }
}
