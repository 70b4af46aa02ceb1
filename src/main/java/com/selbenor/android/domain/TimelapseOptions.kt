/*
 * Turns the pace into frames per photo at 30 fps and into crossfade length.
 */
package com.selbenor.android.domain

import kotlin.math.roundToInt

data class TimelapseOptions(
    val pace: TimelapsePace = TimelapsePace.MEDIUM,
    val smooth: Boolean = true,
) {
    /**
     * MEDIUM gives 0.7 × 30 = 21 frames per photo.
     */
    val framesPerPhoto: Int = (pace.seconds * FPS).roundToInt().coerceAtLeast(1)

    val blendFrames: Int =
        if (smooth) minOf(framesPerPhoto / 2, 9) else 0

    fun duration(count: Int): Float = count.coerceAtLeast(0) * framesPerPhoto.toFloat() / FPS

    fun blendAmount(photoIndex: Int, frameInPhoto: Int): Float =
        if (photoIndex <= 0 || frameInPhoto >= blendFrames) 1f else (frameInPhoto + 1f) / (blendFrames + 1f)

    companion object {
        const val FPS = 30
        const val MINIMUM_DAYS = 5
    }
}
