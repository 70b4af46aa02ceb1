/*
 * Maps a looping progress value to a point on a rounded-rectangle outline by subtracting each
 * straight edge and quarter arc in turn until the remainder falls inside one segment.
 */
package com.selbenor.android.ui.galaxy

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

// Position at progress `lap` (wrapped to [0, 1)) along a rounded-rect path with corner
// radius r = min(24, w/2, h/2), traced clockwise from the top edge and inset by `inset`.
fun galaxyBorderPoint(lap: Float, x: Float, y: Float, w: Float, h: Float, inset: Float): Offset {
    if (w <= 0f || h <= 0f) return Offset(x, y)
    val r = minOf(24f, minOf(w / 2f, h / 2f))
    // Inset arcs use radius r minus inset, floored at 0.01 so seg / rr never divides by zero; e.g.
    // r 24 and inset 4 give rr 20.
    val rr = (r - inset).coerceAtLeast(0.01f)
    val sx = (w - r * 2f).coerceAtLeast(0f)
    val sy = (h - r * 2f).coerceAtLeast(0f)
    val arc = (PI.toFloat() * rr) / 2f
    val total = 2f * sx + 2f * sy + 4f * arc
    // Taking the fractional part keeps negative laps in range: lap -0.25 becomes 0.75 of total.
    var seg = (lap - floor(lap)) * total

    if (seg < sx) return Offset(x + r + seg, y + inset)
    seg -= sx
    if (seg < arc) {
        val a = seg / rr
        // Arc length over radius gives the angle, sweeping from straight up to straight right
        // about the corner centre.
        return Offset(x + w - r + rr * sin(a), y + r - rr * cos(a))
    }
    seg -= arc
    if (seg < sy) return Offset(x + w - inset, y + r + seg)
    seg -= sy
    if (seg < arc) {
        val a = seg / rr
        return Offset(x + w - r + rr * cos(a), y + h - r + rr * sin(a))
    }
    seg -= arc
    if (seg < sx) return Offset(x + w - r - seg, y + h - inset)
    seg -= sx
    if (seg < arc) {
        val a = seg / rr
        return Offset(x + r - rr * sin(a), y + h - r + rr * cos(a))
    }
    seg -= arc
    if (seg < sy) return Offset(x + inset, y + h - r - seg)
    seg -= sy
    // The remainder lands on the top-left arc; at seg equal to arc the angle is pi/2, which meets
    // the top edge's start.
    val a = seg / rr
    return Offset(x + r - rr * cos(a), y + r - rr * sin(a))
}
