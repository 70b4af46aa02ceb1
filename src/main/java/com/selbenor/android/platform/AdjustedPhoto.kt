/*
 * Draws a photo placed by photoPlacement: the placement maps source pixels to output units, one
 * unit being the output width, and `width` scales those units to canvas pixels.
 */
package com.selbenor.android.platform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import com.selbenor.android.domain.PhotoPlacement

fun drawAdjustedPhoto(canvas: Canvas, image: Bitmap, placement: PhotoPlacement, width: Float) {
    val matrix = Matrix().apply {
        setValues(floatArrayOf(placement.a, placement.b, placement.tx, placement.c, placement.d, placement.ty, 0f, 0f, 1f))
        postScale(width, width)
    }
    canvas.drawColor(Color.BLACK)
    canvas.drawBitmap(image, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
}
