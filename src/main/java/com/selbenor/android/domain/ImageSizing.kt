/*
 * Plans a centred crop matching a capture target's aspect ratio, then caps the output size.
 */
package com.selbenor.android.domain

import kotlin.math.roundToInt

object ImageSizing {
    /** The central rectangle that remains after a proportional centre crop, plus the output size. */
    fun plan(width: Int, height: Int, target: CaptureTarget): CropPlan {
        require(width > 0 && height > 0)
        val aspect = target.aspectRatio
        // The crop is the largest centred region with aspect width/height; for example, 4000x3000
        // at aspect 1 gives 3000x3000 at x 500.
        val cropWidth = minOf(width.toDouble(), height * aspect.toDouble()).roundToInt().coerceIn(1, width)
        val cropHeight = minOf(height.toDouble(), width / aspect.toDouble()).roundToInt().coerceIn(1, height)
        // Targets whose stableId starts with "intraoral-" allow a wider output, 1800 instead of
        // 1350.
        val maxLongEdge = if (target.stableId.startsWith("intraoral-")) 1800 else 1350
        val longEdge = minOf(maxOf(cropWidth, cropHeight), maxLongEdge)
        return CropPlan(
            left = (width - cropWidth) / 2,
            top = (height - cropHeight) / 2,
            width = cropWidth,
            height = cropHeight,
            outputWidth = if (aspect >= 1f) longEdge else (longEdge * aspect).roundToInt().coerceAtLeast(1),
            outputHeight = if (aspect >= 1f) (longEdge / aspect).roundToInt().coerceAtLeast(1) else longEdge,
        )
    }
}
