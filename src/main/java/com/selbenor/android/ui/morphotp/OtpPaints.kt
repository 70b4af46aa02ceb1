/*
 * Holds the paints, paths and blur filters that drawing the field reuses every frame, so a draw
 * allocates nothing. The digit paint is semi-bold where the platform allows it. The check path is
 * paired with a PathMeasure and a spare trimmed path, so segments of the tick can be extracted
 * into it. blur caches mask filters keyed by sigma.
 */
package com.selbenor.android.ui.morphotp

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import com.selbenor.android.ui.galaxy.sigmaToRadius
import kotlin.math.roundToInt

/** Paints and paths reused across draws. */
internal class OtpPaints {
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    val clip = Path()
    val digit = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f
        // A weight of 600 needs API 28; older devices fall back to the default bold face.
        typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.SANS_SERIF, 600, false)
        } else Typeface.DEFAULT_BOLD
    }
    val check = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4.6f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    val rect = RectF()
    /**
     * Tick in local coordinates around the origin, spanning x -11..12 and y -8..8.5.
     */
    val checkPath = Path().apply { moveTo(-11f, 1f); lineTo(-3.5f, 8.5f); lineTo(12f, -8f) }
    val measure = PathMeasure(checkPath, false)
    val trimmed = Path()
    val blurs = HashMap<Int, BlurMaskFilter>()

    /** Cached per sigma rounded to hundredths, so glows reuse one filter
     *  instead of allocating one per draw. */
    fun blur(sigma: Float): BlurMaskFilter {
        // Example: sigma 2.341 becomes key 234, and the filter is built for sigma 2.34.
        val key = (sigma * 100).roundToInt()
        return blurs.getOrPut(key) {
            BlurMaskFilter(sigmaToRadius(key / 100f), BlurMaskFilter.Blur.NORMAL)
        }
    }
}
