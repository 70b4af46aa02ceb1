/*
 * Places the on-screen guide frame for a capture target. It also turns a photo edit (rotation,
 * mirroring, zoom, pan) into an affine map from source pixels to output coordinates, where the
 * output is 1 wide and 1/aspectRatio tall. In camera mode, photoPlacement centers the framing on
 * the guide from guideFrame. constrainAdjustment reruns photoPlacement and maps the original
 * center back into a pan, which pulls any out-of-range pan back to its limit.
 */
package com.selbenor.android.domain

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * The guide width is the smaller of a share of the screen width and 66% of the height in width
 * terms. For example, a 3:4 face target on a 1000x2000 screen gives a 620x826.7 frame at x 190, y
 * 466.7.
 */
fun guideFrame(target: CaptureTarget, width: Float, height: Float): GuideFrame {
    val intraoral = target.stableId.startsWith("intraoral")
    val scale = if (intraoral) 0.68f else 0.62f
    val edge = minOf(width * scale, height * 0.66f * target.aspectRatio)
    val guideHeight = edge / target.aspectRatio
    // The y starts as a center point, and the next step shifts it up by half the frame height and
    // clamps it so the frame stays on screen.
    return GuideFrame((width - edge) / 2, height * if (intraoral) 0.43f else 0.44f, edge, guideHeight)
        .let { it.copy(y = (it.y - guideHeight / 2).coerceIn(0f, (height - guideHeight).coerceAtLeast(0f))) }
}

val CaptureTarget.standardizedSideView: Boolean
    get() = this == CaptureTarget.PROFILE_LEFT ||
        this == CaptureTarget.PROFILE_RIGHT ||
        this == CaptureTarget.BUCCAL_LEFT ||
        this == CaptureTarget.BUCCAL_RIGHT

fun photoPlacement(
    width: Int,
    height: Int,
    target: CaptureTarget,
    edit: PhotoAdjustment,
    camera: Boolean
): PhotoPlacement {
    // Throws IllegalArgumentException for empty images or a zero, negative or non-finite zoom.
    require(width > 0 && height > 0 && edit.zoom.isFinite() && edit.zoom > 0f)
    val targetRatio = 1f / target.aspectRatio
    val radians = Math.toRadians((edit.quarterTurns * 90 + edit.fineDegrees).toDouble())
    val cos = cos(radians).toFloat()
    val sin = sin(radians).toFloat()
    val mirror = if (edit.mirrored) -1f else 1f
    val sourceWidth = width.toFloat()
    val sourceHeight = height.toFloat()
    val guide = guideFrame(target, sourceWidth, sourceHeight)
    // In camera mode, the guide width becomes one output unit. Otherwise the whole source is
    // scaled so it covers the output.
    val coordinateScale = if (camera) 1f / guide.width else max(1f / sourceWidth, targetRatio / sourceHeight)
    // These give the bounding box of the rotated output rectangle, in output units. The source
    // must span this box, which sets the minimum scale.
    val rotatedWidth = abs(cos) + abs(sin) * targetRatio
    val rotatedHeight = abs(sin) + abs(cos) * targetRatio
    val baseScale = max(coordinateScale, max(rotatedWidth / sourceWidth, rotatedHeight / sourceHeight))
    val scale = baseScale * edit.zoom.coerceIn(1f, 5f)

    // Half extents of the rotated output area in source pixels
    val halfX = rotatedWidth / (2f * scale)
    val halfY = rotatedHeight / (2f * scale)
    val centerX = if (camera) guide.x + guide.width / 2f else sourceWidth / 2f
    val centerY = if (camera) guide.y + guide.height / 2f else sourceHeight / 2f
    val mappedX = (edit.panX * cos + edit.panY * sin) * mirror
    val mappedY = -edit.panX * sin + edit.panY * cos
    // The clamp keeps the rotated box inside the source. If the box is larger than the source,
    // both bounds collapse to the source center.
    val sourceX = (centerX - mappedX / scale).coerceIn(minOf(halfX, sourceWidth / 2f), maxOf(sourceWidth - halfX, sourceWidth / 2f))
    val sourceY = (centerY - mappedY / scale).coerceIn(minOf(halfY, sourceHeight / 2f), maxOf(sourceHeight - halfY, sourceHeight / 2f))

    // The matrix columns rotate and mirror source x and y. The translation below places (sourceX,
    // sourceY) at the output center.
    val outputX = scale * cos * mirror
    val outputY = scale * sin * mirror
    val inputX = -scale * sin
    val inputY = scale * cos
    val outputCenterX = 0.5f
    val outputCenterY = targetRatio / 2f
    return PhotoPlacement(
        outputX,
        inputX,
        outputY,
        inputY,
        outputCenterX - outputX * sourceX - inputX * sourceY,
        outputCenterY - outputY * sourceX - inputY * sourceY,
        scale
    )
}

/**
 * Returns the selected targets in enum declaration order.
 */
fun orderedTargets(selected: Set<CaptureTarget>) = CaptureTarget.entries.filter { it in selected }

fun constrainAdjustment(width: Int, height: Int, target: CaptureTarget, edit: PhotoAdjustment, camera: Boolean): PhotoAdjustment {
    val placement = photoPlacement(width, height, target, edit, camera)
    val guide = guideFrame(target, width.toFloat(), height.toFloat())
    val centerX = if (camera) guide.x + guide.width / 2 else width / 2f
    val centerY = if (camera) guide.y + guide.height / 2 else height / 2f
    // With no clamping, this returns the same pan, because this rotation undoes the one in
    // photoPlacement. The zoom is returned unchanged.
    return edit.copy(
        panX = placement.a * centerX + placement.b * centerY + placement.tx - 0.5f,
        panY = placement.c * centerX + placement.d * centerY + placement.ty - (1f / target.aspectRatio) / 2f
    )
}
