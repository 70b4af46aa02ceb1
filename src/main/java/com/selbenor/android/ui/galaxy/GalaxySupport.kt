/*
 * Supplies drawing helpers: an easing curve, a colour builder from 0 to 255 channels, press-scale
 * constants, a layout modifier that enlarges content past its slot, a drawing scope that works in
 * dp inside that enlargement, and a blur effect from a dp sigma. Used with the same Dp, bleed and
 * surface agree, so surface reports the bleed inset and the slot's own size.
 */
package com.selbenor.android.ui.galaxy

import android.os.Build
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

val EaseOutStrong = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

/**
 * Channels divide by 255 to reach Compose's 0 to 1 floats; alpha is already a fraction.
 */
fun rgba(r: Int, g: Int, b: Int, a: Float) = Color(r / 255f, g / 255f, b / 255f, a)

const val PRESS_SCALE = 0.97f
const val PRESS_SCALE_MS = 130

/** Measures the content larger by [bleed] on every side while keeping the parent's size,
 *  so drawing may overshoot the bounds by up to [bleed]. */
fun Modifier.bleed(bleed: Dp): Modifier = layout { measurable, constraints ->
    val px = bleed.roundToPx()
    // Fixed constraints force the content to the slot plus both bleeds; e.g. a 100 px slot with 8
    // px bleed measures 116 px.
    val placeable = measurable.measure(
        Constraints.fixed(constraints.maxWidth + px * 2, constraints.maxHeight + px * 2)
    )
    layout(constraints.maxWidth, constraints.maxHeight) {
        // The negative offset centres the oversized content over the slot.
        placeable.place(-px, -px)
    }
}

/** Bleed-aware scope: draws in dp coordinates by scaling the canvas uniformly by the
 *  density about the origin. [block] receives the bleed inset (as both x and y offsets)
 *  and the inner width and height, all in dp. */
inline fun DrawScope.surface(bleed: Dp, block: DrawScope.(bl: Float, b: Float, w: Float, h: Float) -> Unit) {
    val px = bleed.roundToPx()
    val d = density
    // Pixel values divided by density become dp, matching the canvas scaled by d below; the bleed
    // was rounded to whole pixels first.
    val bl = px / d
    val w2 = (size.width - 2f * px) / d
    val h2 = (size.height - 2f * px) / d
    val origin = Offset.Zero
    val canvas = drawContext.canvas
    val outerSize = drawContext.size
    canvas.save()
    try {
        drawContext.transform.scale(d, d, origin)
        block(bl, bl, w2, h2)
    } finally {
        canvas.restore()
        // Restoring the size as well as the canvas keeps later drawing on the outer size even if
        // block changed it.
        drawContext.size = outerSize
    }
}

/**
 * Solves sigma = 0.57735 * radius + 0.5 for radius, e.g. sigma 6.27 gives about 10, floored at
 * 0.01 so tiny sigmas stay positive.
 */
fun sigmaToRadius(sigma: Float): Float = ((sigma - 0.5f) / 0.57735f).coerceAtLeast(0.01f)

@Composable
fun rememberBloom(sigma: Dp): RenderEffect? {
    val density = LocalDensity.current
    return remember(sigma, density) {
        // Below API 31 no BlurEffect is built and callers receive null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val px = with(density) { sigma.toPx() }
            val r = sigmaToRadius(px)
            BlurEffect(r, r, TileMode.Decal)
        } else null
    }
}
