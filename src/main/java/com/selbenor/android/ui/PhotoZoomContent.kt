/*
 * Draws one photo that can be pinch-zoomed and panned. Zoom and offset live in state objects
 * passed in by the caller, so the values survive recomposition and this wrapper holds no state of
 * its own. The transform callback writes both values, and the graphics layer reads them to scale
 * and shift the image. Panning is enabled only while zoom is above 1.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import com.selbenor.android.data.PhotoEntity

internal class PhotoZoomContent(
    private val zoom: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val vm: RecordsViewModel,
    private val photos: List<PhotoEntity>,
    private val index: Int,
) {
    @Composable
    /**
 * 带缩放与平移手势的单页照片内容。
 *
 * 构造参数：
 * - `zoom`：共享缩放倍率，决定是否允许平移手势。
 * - `offset`：共享平移偏移。
 * - `vm`：提供相对路径转换为照片路径的能力。
 * - `photos`：照片集合，用于定位当前页路径。
 * - `index`：当前页的实际照片索引。
 *
 * 限制：
 * - 最小缩放倍率限制为 1，最大限制为 5；超出边界的平移会被收敛。
 */
    fun BoxWithConstraintsScope.PhotoZoomContent() {
        val density = LocalDensity.current
        // The box size in pixels sets the pan bounds, so an edge of the scaled image never moves
        // inside the box.
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // Zoom is clamped first, and the offset bound is then computed from the new zoom. For
        // example, at zoom 3 in a 1000 px wide box, x stays within ±1000, because 1000 × (3 − 1) /
        // 2 = 1000. At zoom 1 the bound is zero, so zooming back out recentres the image. The
        // rotation argument is ignored.
        val state = rememberTransformableState { zoomChange, panChange, _ ->
            zoom.floatValue = (zoom.floatValue * zoomChange).coerceIn(1f, 5f)
            val next = offset.value + panChange
            offset.value = Offset(
                next.x.coerceIn(-widthPx * (zoom.floatValue - 1f) / 2, widthPx * (zoom.floatValue - 1f) / 2),
                next.y.coerceIn(-heightPx * (zoom.floatValue - 1f) / 2, heightPx * (zoom.floatValue - 1f) / 2),
            )
        }
        PhotoImage(
            vm.photoPath(photos[index].relativePath),
            L("记录照片"),
            Modifier
                .fillMaxSize()
                .transformable(state, canPan = { zoom.floatValue > 1f })
                .graphicsLayer {
                    // graphicsLayer scales around the centre by default, which matches the
                    // symmetric ± offset bounds above.
                    scaleX = zoom.floatValue
                    scaleY = zoom.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
            true,
        )
    }
}
