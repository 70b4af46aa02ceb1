/*
 * Shows the adjusted photo in a rounded 3:4 canvas that fits its parent and takes pinch and pan
 * gestures. Each recomposition draws with photoPlacement for the current edit.
 */
package com.selbenor.android.ui

import android.graphics.Bitmap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.PhotoAdjustment
import com.selbenor.android.domain.photoPlacement
import com.selbenor.android.platform.drawAdjustedPhoto

@Composable
internal fun BoxWithConstraintsScope.AngleCropPreview(
    image: Bitmap,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    target: CaptureTarget,
    edit: androidx.compose.runtime.MutableState<PhotoAdjustment>
) {
    Canvas(
        Modifier
            .width(minOf(maxWidth, maxHeight * 3 / 4)).aspectRatio(3f / 4f).clip(RoundedCornerShape(12.dp))
            .pointerInput(image, busy.value) { cropGestures(busy, image, target, edit) }
    ) {
        drawAdjustedPhoto(drawContext.canvas.nativeCanvas, image, photoPlacement(image.width, image.height, target, edit.value, false), size.width)
    }
}
