/*
 * Computes the angle formed by three normalized points scaled to pixel size, and places a 3x
 * magnifier near a touch point. degrees returns null on bad input, and angleLoupe builds an
 * AngleLoupe kept inside the view.
 */
package com.selbenor.android.domain

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.min

object AngleMath {
    val defaults: List<AnglePoint> = listOf(
        AnglePoint(0.62f, 0.24f),
        AnglePoint(0.70f, 0.50f),
        AnglePoint(0.60f, 0.78f)
    )

    // Angle at the middle point, measured in pixel space.
    fun degrees(points: List<AnglePoint>, width: Int, height: Int): Double? {
        if (points.size != 3 || width <= 0 || height <= 0) return null
        if (points.any { !it.x.isFinite() || !it.y.isFinite() }) return null
        val ax = (points[0].x.toDouble() - points[1].x) * width
        val ay = (points[0].y.toDouble() - points[1].y) * height
        val cx = (points[2].x.toDouble() - points[1].x) * width
        val cy = (points[2].y.toDouble() - points[1].y) * height
        val denominator = hypot(ax, ay) * hypot(cx, cy)
        if (denominator < 1e-10) return null
        return acos(((ax * cx + ay * cy) / denominator).coerceIn(-1.0, 1.0)) * 180.0 / PI
    }
}

fun angleLoupe(
    targetX: Float,
    targetY: Float,
    width: Float,
    height: Float,
    density: Float
): AngleLoupe {
    require(width > 0f && height > 0f && density > 0f)
    val radius = min(60f * density, min(width / 3f, height / 3f))
    val x = targetX.coerceIn(radius, width - radius)
    // The loupe goes above the finger when there is room and below it otherwise; for example, with
    // density 2, radius 120 and targetY 400, since 400 > 288, y is 200.
    val preferredY = if (targetY > 2f * radius + 24f * density) {
        targetY - radius - 40f * density
    } else {
        targetY + radius + 40f * density
    }
    val y = preferredY.coerceIn(radius, height - radius)
    return AngleLoupe(
        x = x,
        y = y,
        radius = radius,
        translateX = x - targetX * 3f,
        translateY = y - targetY * 3f,
        zoom = 3f
    )
}
