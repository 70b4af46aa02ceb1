/*
 * Turns pinch and pan into an updated photo adjustment, passing the result through
 * constrainAdjustment.
 */
package com.selbenor.android.ui

import android.graphics.Bitmap

import androidx.compose.foundation.gestures.detectTransformGestures

import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.PhotoAdjustment
import com.selbenor.android.domain.constrainAdjustment

internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.cropGestures(
    busy: androidx.compose.runtime.MutableState<Boolean>,
    image: Bitmap,
    target: CaptureTarget,
    edit: androidx.compose.runtime.MutableState<PhotoAdjustment>
) {
    // busy is checked only when detection starts. Zoom accumulates within 1 to 5: 4 pinched by 1.5
    // gives 5.
    if (!busy.value) detectTransformGestures { _, pan, zoom, _ ->
        edit.value = constrainAdjustment(image.width, image.height, target, edit.value.copy(
            zoom = (edit.value.zoom * zoom).coerceIn(1f, 5f),
            panX = edit.value.panX + pan.x / size.width,
            panY = edit.value.panY + pan.y / size.width
        ), false)
    }
}
