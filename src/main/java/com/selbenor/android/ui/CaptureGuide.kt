/*
 * Draws a dashed capture outline plus target-specific reference lines in a Compose Canvas. The
 * outline is a GuideFrame. It comes from guideFrame for the target and canvas size or, in
 * bilateral mode, is nearly the whole canvas. Every guide shape is positioned by fractions of that
 * frame through local helpers, so it follows the frame's size and place. In bilateral mode each
 * shape is drawn twice: a thicker dark pass first, then the light pass on top. Mirroring flips the
 * whole drawing horizontally about the canvas centre.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.GuideFrame
import com.selbenor.android.domain.guideFrame
import kotlin.math.absoluteValue
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign

@Composable
fun CaptureGuide(
    target: CaptureTarget,
    modifier: Modifier,
    bilateral: Boolean = false,
    mirrored: Boolean = false,
) {
    Canvas(modifier) {
        // Bilateral mode shrinks the canvas by 2 px per side. A 1000×800 canvas gives origin (2,2)
        // and size 996×796.
        val frame = if (bilateral) GuideFrame(2f, 2f, size.width - 4f, size.height - 4f) else guideFrame(target, size.width, size.height)
        // The outline dashes are 8 dp on and 7 dp off, while the inner guide lines use 5 dp on and
        // 5 dp off.
        val dash = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 7.dp.toPx()))
        val lineDash = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx()))
        val mirrorX = if (mirrored) -1f else 1f
        // 镜像时以画布中心做水平翻转
        scale(mirrorX, 1f, center) {
            // pt maps frame fractions to canvas pixels. (0.5, 0.5) is the frame centre, and values
            // outside 0..1 land outside the frame.
            fun pt(x: Float, y: Float) = Offset(frame.x + frame.width * x, frame.y + frame.height * y)
            fun line(color: Color, extra: Float, effect: PathEffect, x1: Float, y1: Float, x2: Float, y2: Float) {
                drawLine(color, pt(x1, y1), pt(x2, y2), strokeWidth = 1.2.dp.toPx() + extra, pathEffect = effect)
            }
            fun round(color: Color, extra: Float, x: Float, y: Float, w: Float, h: Float, corner: Float) {
                // The corner radius is a fraction of the frame height, not its width.
                drawRoundRect(
                    color,
                    pt(x, y),
                    Size(frame.width * w, frame.height * h),
                    CornerRadius(frame.height * corner),
                    style = Stroke(width = 2.dp.toPx() + extra),
                )
            }

            // 双层时先画加粗的深色衬底，再画浅色主线
            val colors = if (bilateral) listOf(true, false) else listOf(false)
            colors.forEach { dark ->
                val color = if (dark) Color.Black.copy(.65f) else Color.White.copy(.85f)
                // The dark pass is 2 dp wider than the light one, so it shows as a dark rim around
                // the light line.
                val extra = if (dark) 2.dp.toPx() else 0f
                drawRoundRect(
                    color,
                    Offset(frame.x, frame.y),
                    Size(frame.width, frame.height),
                    CornerRadius(min(frame.width, frame.height) * .06f),
                    style = Stroke(1.5.dp.toPx() + extra, pathEffect = dash),
                )
                when (target) {
                    CaptureTarget.FRONT_BITE -> {
                        // The box spans x 11–89% and y 18–82%, and the two dashed lines cross at
                        // its centre.
                        round(color, extra, .11f, .18f, .78f, .64f, .2688f)
                        line(color, extra, lineDash, .5f, .18f, .5f, .82f)
                        line(color, extra, lineDash, .11f, .5f, .89f, .5f)
                    }
                    CaptureTarget.FACE_RELAXED, CaptureTarget.FACE_SMILE -> {
                        // 正面像：纵向中线与横向参考线。
                        line(color, extra, lineDash, .5f, 0f, .5f, 1f)
                        line(color, extra, lineDash, 0f, .48f, 1f, .48f)
                    }
                    CaptureTarget.BUCCAL_RIGHT, CaptureTarget.BUCCAL_LEFT -> {
                        round(color, extra, .06f, .30f, .88f, .40f, .136f)
                        line(color, extra, lineDash, .06f, .50f, .94f, .50f)
                        // The short vertical mark sits at 23.6% of the width, or at 76.4% (1 −
                        // 0.236) for the left side.
                        val x = if (target == CaptureTarget.BUCCAL_LEFT) .764f else .236f
                        line(color, extra, lineDash, x, .30f, x, .70f)
                    }
                    CaptureTarget.PROFILE_RIGHT, CaptureTarget.PROFILE_LEFT -> {
                        // 侧面：中线 + 靠框边缘的小框。
                        line(color, extra, lineDash, .5f, 0f, .5f, 1f)
                        // The small box is 16% wide. For the right profile it starts at 92%,
                        // extending past the frame's right edge to 108%. For the left profile it
                        // starts at −8%, mirrored the same way.
                        round(color, extra, if (target == CaptureTarget.PROFILE_RIGHT) .92f else -.08f, .39f, .16f, .21f, .025f)
                    }
                    CaptureTarget.ARCH_UPPER, CaptureTarget.ARCH_LOWER -> {
                        val upper = target == CaptureTarget.ARCH_UPPER
                        // The upper arch has its apex at 12% height and bends downward. The lower
                        // arch has its apex at 88% and bends upward.
                        val center = if (upper) .12f else .88f
                        val curve = if (upper) 1f else -1f
                        val path = androidx.compose.ui.graphics.Path()
                        // Samples u from −1 to 1 in steps of 0.05. The curve runs across x 6–94%,
                        // and at the ends it lies 56% from the apex, e.g. 68% for the upper arch.
                        repeat(41) { i ->
                            val u = i / 20f - 1f
                            val point = pt(.5f + u * .44f, center + curve * .56f * u.absoluteValue.pow(2.3f))
                            if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                        }
                        drawPath(path, color, style = Stroke(2.2.dp.toPx() + extra, cap = StrokeCap.Round))
                        // 中线与中心处的横向短标尺。
                        line(color, extra, lineDash, .5f, center - curve * .05f, .5f, center + curve * .56f)
                        drawLine(
                            color,
                            pt(.44f, center),
                            pt(.56f, center),
                            strokeWidth = 2.2.dp.toPx() + extra,
                        )
                        // Draws two short ticks across the arch at u = ±0.55.
                        listOf(-.55f, .55f).forEach { side ->
                            val x = .5f + side * .44f
                            val y = center + curve * .56f * side.absoluteValue.pow(2.3f)
                            // This is dy/du of the curve in pixels:
                            // 0.56·2.3·|u|^1.3·sign(u)·height. Paired with dx/du = 0.44·width, it
                            // gives the tangent direction.
                            val archTangent = frame.height * curve * .56f * 2.3f * side.absoluteValue.pow(1.3f) * side.sign
                            val tangentX = .44f * frame.width
                            val length = hypot(tangentX.toDouble(), archTangent.toDouble()).toFloat()
                            // Rotating the tangent by 90° and normalising it gives a unit normal,
                            // scaled to 3.5% of the frame height. Each tick therefore crosses the
                            // curve at a right angle and is 7% of the height long.
                            val normal = Offset(-archTangent / length, tangentX / length) * (frame.height * .035f)
                            val midPoint = pt(x, y)
                            drawLine(color, midPoint - normal, midPoint + normal, strokeWidth = 1.8.dp.toPx() + extra)
                        }
                    }
                }
            }
        }
    }
}
