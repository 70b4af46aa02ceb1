/*
 * Draws an angle annotation on a mutable ARGB copy of a bitmap. Three points, given as fractions
 * of width and height, are scaled to pixels and joined as a layered polyline with an arc at the
 * middle point. Ringed markers and a degree label from AngleMath are added, and all sizes scale
 * from the shorter image side.
 */
package com.selbenor.android.platform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface

import com.selbenor.android.domain.AngleMath
import com.selbenor.android.domain.AnglePoint
import com.selbenor.android.ui.LF

import kotlin.math.atan2
import kotlin.math.min

object AngleAnnotationRenderer {
    fun render(image: Bitmap, points: List<AnglePoint>): Bitmap {
        // Throws IllegalArgumentException when AngleMath.degrees yields null, so callers must pass
        // points it can measure.
        val degree = requireNotNull(AngleMath.degrees(points, image.width, image.height))
        val result = requireNotNull(image.copy(Bitmap.Config.ARGB_8888, true))
        val canvas = Canvas(result)
        // The base stroke is 0.4% of the shorter side and never below 2 px; a 1080-px side gives
        // 4.32 px.
        val base = maxOf(min(image.width, image.height) * 0.004f, 2f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val p = points.map { PointF(it.x * image.width, it.y * image.height) }
        val path = Path().apply {
            moveTo(p[0].x, p[0].y)
            lineTo(p[1].x, p[1].y)
            lineTo(p[2].x, p[2].y)
        }
        paint.style = Paint.Style.STROKE
        // Strokes are drawn from wide to narrow, leaving a dark halo, a white band and a thin
        // coloured core, so the line stays visible on any background.
        paint.strokeWidth = base * 2.6f; paint.color = 0x88000000.toInt(); canvas.drawPath(path, paint)
        paint.strokeWidth = base * 1.8f; paint.color = Color.WHITE; canvas.drawPath(path, paint)
        paint.strokeWidth = base * 0.8f; paint.color = 0xFF126E69.toInt(); canvas.drawPath(path, paint)

        val vertex = p[1]
        val start = atan2((p[0].y - vertex.y).toDouble(), (p[0].x - vertex.x).toDouble()).toFloat() * 180f / Math.PI.toFloat()
        // Wrapping to [-180, 180] makes the arc take the short way round: a start of 170° and an
        // end of -170° give -340°, which wraps to 20°.
        var sweep = atan2((p[2].y - vertex.y).toDouble(), (p[2].x - vertex.x).toDouble()).toFloat() * 180f / Math.PI.toFloat() - start
        while (sweep > 180f) sweep -= 360f
        while (sweep < -180f) sweep += 360f
        val arcRadius = min(image.width, image.height) * 0.06f
        paint.color = Color.WHITE; paint.strokeWidth = base
        canvas.drawArc(RectF(vertex.x - arcRadius, vertex.y - arcRadius, vertex.x + arcRadius, vertex.y + arcRadius), start, sweep, false, paint)
        p.forEachIndexed { index, point ->
            paint.style = Paint.Style.FILL; paint.color = 0xFF126E69.toInt(); canvas.drawCircle(point.x, point.y, min(image.width, image.height) * 0.012f, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = base * 1.8f; paint.color = 0x88000000.toInt(); canvas.drawCircle(point.x, point.y, min(image.width, image.height) * 0.016f, paint)
            paint.strokeWidth = base; paint.color = Color.WHITE; canvas.drawCircle(point.x, point.y, min(image.width, image.height) * 0.014f, paint)
            // Only the vertex gets a filled centre dot, which reuses the white colour set for the
            // ring.
            if (index == 1) { paint.style = Paint.Style.FILL; canvas.drawCircle(point.x, point.y, base * 0.6f, paint) }
        }

        paint.style = Paint.Style.FILL
        paint.textSize = maxOf(min(image.width, image.height) * 0.04f, 14f)
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val text = LF("角度 %.1f°", degree)
        val pad = paint.textSize * 0.4f
        val width = paint.measureText(text) + pad * 2
        val height = paint.textSize + pad * 2
        // The label sits left of the vertex and is clamped inside the image; maxOf keeps the range
        // valid when the label is wider than the image, which pins it at 0.
        val left = (vertex.x - width - min(image.width, image.height) * 0.04f).coerceIn(0f, maxOf(0f, image.width - width))
        val top = (vertex.y - height / 2).coerceIn(0f, maxOf(0f, image.height - height))
        paint.color = 0x99000000.toInt(); canvas.drawRoundRect(RectF(left, top, left + width, top + height), pad, pad, paint)
        // The font ascent is negative, so subtracting it moves the baseline down and puts the top
        // of the text at the padding.
        paint.color = Color.WHITE; canvas.drawText(text, left + pad, top + pad - paint.fontMetrics.ascent, paint)
        return result
    }
}
