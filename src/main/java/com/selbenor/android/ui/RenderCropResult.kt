/*
 * Renders the adjusted photo into a new 3:4 ARGB bitmap using the preview's placement.
 */
package com.selbenor.android.ui

import android.graphics.Bitmap
import android.graphics.Canvas

import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.PhotoAdjustment
import com.selbenor.android.domain.photoPlacement
import com.selbenor.android.platform.drawAdjustedPhoto

internal fun renderCropResult(image: Bitmap, target: CaptureTarget, edit: androidx.compose.runtime.MutableState<PhotoAdjustment>): Bitmap {
    // Width is capped at 1350 and rounded down to a multiple of 3, so width times 4/3 is exact:
    // 1000 gives 999 by 1332.
    val width = (minOf(1350, image.width) / 3 * 3).coerceAtLeast(3)
    val result = Bitmap.createBitmap(width, (width * 4 / 3).coerceAtLeast(4), Bitmap.Config.ARGB_8888)
    drawAdjustedPhoto(Canvas(result), image, photoPlacement(image.width, image.height, target, edit.value, false), width.toFloat())
    return result
}
