/*
 * Collects the size constants, timeline durations and easing helpers that the input's drawing and
 * motion code reads. quadInOut is also the default curve for Driven.timing and delayedTiming.
 * Constants under the timeline comment are in seconds; names ending in MS are milliseconds, the
 * unit that Driven's public methods take and convert.
 */
package com.selbenor.android.ui.morphotp

import androidx.compose.animation.core.CubicBezierEasing
import kotlin.math.pow

internal const val LENGTH = 6
internal const val RESEND_SECONDS = 30
internal const val CELL_H = 64f
internal const val CELL_GAP = 9f
internal const val CELL_MAX_W = 48f
internal const val CELL_RADIUS = 15f
internal const val SPARKS = 12
internal const val BORDER = 1f
internal const val CARET_W = 2.5f
internal const val CARET_H = 28f
internal const val DIGIT_SIZE = 30f

internal const val MERGED_SPACING = 0.62f
internal const val RING_LAG = 0.14f
internal const val RING_REACH = 1.8f
internal const val ROLL_OUT = 10f
internal const val ROLL_FROM = 10f
internal const val CARET_GLOW = 6f
internal const val CARET_BREATH = 1.1f
internal const val BURST_MAX = 64f
internal const val ROLL_BLUR = 1.2f

// ease-out (cubic)
internal val EaseOut = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)
internal val EaseInOut = CubicBezierEasing(0.77f, 0f, 0.175f, 1f)

private const val FOCUS_RATIO = 1.0
private const val FOCUS_MS = 420.0
private const val FOCUS_IN = 180.0
private const val RESET_AT = 8.6f
private const val LOOP = 10f
private const val RIGHT_AT = 4f
private const val CARET_LEAVE = 200.0
private const val ROLL_IN_MS = 340.0
private const val ROLL_OUT_MS = 220.0
private const val CLEAR_STAGGER = 0.03f  // ×length → 180ms total

// timeline (seconds)
private const val TYPE_STEP = 0.26f
private const val WRONG_AT = 0.7f
private const val BURST_TIME = 0.62f
private const val CHECK_AT = 0.8f
private const val CHECK_DELAY = 0.28f
private const val CHECK_TIME = 0.38f
private const val CIRCLE_TIME = 0.38f
private const val UNMERGE_TIME = 0.7f
private const val MERGE_TIME = 0.46f
private const val ERROR_HOLD = 0.75f
private const val USER_HOLD = 4f

/**
 * Pins a progress value to the range 0 to 1.
 */
internal fun clamp01(x: Float): Float = x.coerceIn(0f, 1f)

internal fun fadeAfter(t: Float, from: Float): Float { // 1 until `from`, then eases to 0 by t = 1
    // from must be below 1, because from = 1 makes this a division by zero. For example, from 0.5
    // at t 0.75 gives p 0.5 and a return value of 0.5.
    val p = clamp01((t - from) / (1f - from))
    return 1f - p * p * (3f - 2f * p) // smoothstep
}

/**
 * Continuous at the midpoint, where both branches give 0.5. For example, t 0.75 gives 1 − 0.5²/2 =
 * 0.875.
 */
internal fun quadInOut(t: Double) =
    if (t < .5) 2 * t * t else 1 - (-2 * t + 2).pow(2) / 2

/** Shake parameters. */
private const val SHAKE_LENGTH = .75f
private const val SHAKE_AMPLITUDE = 16f
private const val SHAKE_FREQUENCY = 6.5f
private const val SHAKE_DECAY = .16f
