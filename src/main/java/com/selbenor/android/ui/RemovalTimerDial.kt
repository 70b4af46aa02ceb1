/*
 * Draws the removal timer control: a round button with a soft glow, a progress ring, a pulsing
 * halo while running, and a tooth shape that flips in 3D between a check mark and a pause glyph.
 * RemovalTimerDial is the entry point. It reads the system animator setting through
 * rememberReducedMotion and uses it to set animation durations to zero and hold the halo still.
 * Progress comes from the caller's progress value, which is animated, or else from
 * status.removalProgress, which is drawn as is, and both go to WearProgressRing. Taps and
 * accessibility clicks both fire a haptic and then onToggle, while the caller keeps the running
 * state and passes it back in.
 */
package com.selbenor.android.ui

import android.animation.ValueAnimator
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.RemovalStatus

/**
 * Opaque ARGB color (alpha byte FF) used for the accent whenever the daily or session limit is
 * exceeded.
 */
val WearOverLimitColor = Color(0xFFFF3B30)

@Composable
internal fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    val resolver = context.contentResolver
    val reduceMotion = remember {
        // Seeded from the current setting so the first frame is right before any change is
        // observed; areAnimatorsEnabled is false when the animator duration scale is 0.
        mutableStateOf(!ValueAnimator.areAnimatorsEnabled())
    }

    // Track system animator setting changes while composed
    DisposableEffect(resolver) {
        // Callbacks are posted to the main looper, so the state write happens on the main thread
        // that composition reads from.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                reduceMotion.value = !ValueAnimator.areAnimatorsEnabled()
            }
        }
        // notifyForDescendants is false because only this single setting URI is of interest.
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer
        )
        // Unregistering on dispose keeps the observer and its state from outliving the
        // composition; a new resolver key re-registers.
        onDispose {
            resolver.unregisterContentObserver(observer)
        }
    }

    return reduceMotion.value
}

@Composable
internal fun WearProgressRing(
    progress: Float,
    color: Color,
    trackColor: Color,
    strokeWidth: Dp,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val stroke = strokeWidth.toPx()
        // The stroke is centered on the radius, so subtracting one stroke width keeps it inside
        // the bounds: for 190dp and 12dp, diameter 178dp gives radius 89dp plus a 6dp half stroke,
        // which is 95dp.
        val diameter = size.minDimension - stroke
        val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
        drawCircle(trackColor, diameter / 2f, style = Stroke(width = stroke))
        val clamped = progress.coerceIn(0f, 1f)
        // A full value draws a whole circle rather than a 360° arc so no rounded caps appear. Zero
        // or negative values draw only the track.
        when {
            clamped >= 1f -> drawCircle(color, diameter / 2f, style = Stroke(width = stroke))
            // The arc starts at -90°, which is 12 o'clock, and sweeps clockwise, so 0.25 ends at 3
            // o'clock.
            clamped > 0f -> drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = clamped * 360f,
                useCenter = false,
                topLeft = topLeft,
                size = Size(diameter, diameter),
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
    }
}

@Composable
fun RemovalTimerDial(
    running: Boolean,
    status: RemovalStatus,
    durationText: String,
    progress: Float?,
    sessionOverLimit: Boolean,
    onToggle: () -> Unit
) {
    val reduceMotion = rememberReducedMotion()
    val haptic = LocalHapticFeedback.current
    // Session over-limit and daily over-limit both switch the whole dial to the over-limit color;
    // otherwise the theme primary is used.
    val progressAccent = if (status.overLimit || sessionOverLimit) WearOverLimitColor else MaterialTheme.colorScheme.primary
    // While running, each new target glides linearly for 950ms. When stopped or with reduced
    // motion, a 0ms tween makes the ring jump straight to the value.
    val animatedProgress by animateFloatAsState(
        targetValue = progress ?: 0f,
        animationSpec = tween(if (running && !reduceMotion) 950 else 0, easing = LinearEasing),
        label = "countdownProgress"
    )
    // Goes from 0 to 1 when running starts and back again when it stops; it drives both the tooth
    // rotation and which glyph is shown.
    val flipPhase by animateFloatAsState(
        targetValue = if (running) 1f else 0f,
        animationSpec = tween(if (reduceMotion) 0 else 500, easing = CubicBezierEasing(0.45f, 0f, 0.55f, 1f)),
        label = "toothFlip"
    )
    val interactionSource = remember { MutableInteractionSource() }
    val toggleActionLabel = L(if (running) "结束摘下计时" else "开始摘下计时")
    val toggleContentDescription = L(if (running) "结束摘下计时" else "开始摘下计时")
    // Built as the duration text, a comma, then one status label. Session over-limit takes
    // precedence over daily over-limit, which takes precedence over running.
    val toggleState = durationText + ", " + L(when {
        sessionOverLimit -> "本次已超时"
        status.overLimit -> "今日已超时"
        running -> "计时中"
        else -> "佩戴中"
    })
    Box(
        modifier = Modifier
            .size(206.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = toggleActionLabel,
                role = Role.Button
            ) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onToggle()
            }
            .clearAndSetSemantics {
                role = Role.Button
                contentDescription = toggleContentDescription
                stateDescription = toggleState
                onClick {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onToggle()
                    true
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Drawn first and slightly larger than the surface disk, so the faint radial glow shows as
        // a rim around it.
        Canvas(modifier = Modifier.size(202.dp)) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(progressAccent.copy(alpha = 0.08f), Color.Transparent),
                    center = center,
                    radius = size.minDimension / 2f
                )
            )
        }
        Box(
            Modifier
                .size(178.dp)
                .background(MaterialTheme.colorScheme.surface, CircleShape)
        )
        val ringProgress = progress ?: status.removalProgress
        // When progress is null, the ring shows the status value with no animation; otherwise it
        // shows the animated value.
        WearProgressRing(
            progress = if (progress == null) ringProgress else animatedProgress,
            color = progressAccent,
            trackColor = progressAccent.copy(alpha = 0.13f),
            strokeWidth = 12.dp,
            modifier = Modifier.size(190.dp)
        )
        if (running) BreathingTimerHalo(progressAccent, reduceMotion)
        // The glyph swaps exactly when the tooth is edge-on, at 90°, so the change is hidden.
        val showPause = flipPhase > 0.5f
        // Rotate through the first half, then come back from the opposite side
        val rotation = if (flipPhase <= 0.5f) flipPhase else flipPhase - 1f
        Canvas(
            modifier = Modifier
                .width(82.dp)
                .height(88.8.dp)
                .graphicsLayer {
                    rotationY = rotation * 180f
                    // The camera is set about 2.63 tooth widths away (in pixels), which gives the
                    // flip a noticeable perspective.
                    cameraDistance = 82.dp.toPx() / 0.38f
                }
        ) {
            // Tooth outline in its source coordinate space, bounds (260, 264)-(764, 769)
            val tooth = Path().apply {
                moveTo(512f, 293f)
                cubicTo(481f, 294f, 430f, 266f, 394f, 265f)
                cubicTo(324f, 264f, 287f, 310f, 276f, 369f)
                cubicTo(260f, 454f, 295f, 535f, 310f, 611f)
                cubicTo(326f, 690f, 337f, 766f, 404f, 767f)
                cubicTo(476f, 769f, 465f, 610f, 512f, 610f)
                cubicTo(558f, 610f, 547f, 769f, 620f, 767f)
                cubicTo(687f, 764f, 697f, 688f, 713f, 611f)
                cubicTo(728f, 535f, 764f, 454f, 748f, 369f)
                cubicTo(737f, 309f, 699f, 265f, 630f, 265f)
                cubicTo(593f, 266f, 544f, 293f, 512f, 293f)
                close()
            }
            // Fit the path bounds to the canvas
            withTransform({
                // The translate applies in scaled space, mapping (260, 264) to the origin and
                // (764, 769) to the far corner. Each axis is scaled on its own, so the 82 by
                // 88.8dp box stretches the tooth slightly taller than its source shape.
                scale(size.width / 504f, size.height / 505f, Offset.Zero)
                translate(-260f, -264f)
            }) {
                drawPath(
                    tooth,
                    Brush.linearGradient(
                        colors = listOf(progressAccent, progressAccent.copy(alpha = 0.78f)),
                        start = Offset(260f, 264f),
                        end = Offset(764f, 769f)
                    )
                )
            }
            // The glyph center sits above the canvas middle by 14.5% of the width, about 11.9dp at
            // 82dp. The glyph size is a third of the width, about 27dp.
            val center = Offset(size.width / 2f, size.height / 2f - size.width * 0.145f)
            val glyph = size.width * 0.33f
            if (showPause) {
                // The bars are 0.22 glyph wide and 0.86 glyph tall. The left bar spans -0.35 to
                // -0.13 and the right spans +0.13 to +0.35, so they sit symmetrically with a 0.26
                // glyph gap.
                val barWidth = glyph * 0.22f
                val left = center.x - glyph * 0.35f
                val top = center.y - glyph * 0.43f
                val barHeight = glyph * 0.86f
                val barSize = Size(barWidth, barHeight)
                val radius = CornerRadius(barWidth / 4f, barWidth / 4f)
                drawRoundRect(Color.White, Offset(left, top), barSize, radius)
                drawRoundRect(Color.White, Offset(center.x + glyph * 0.13f, top), barSize, radius)
            } else {
                // The check is an open polyline: it runs down from the left to a low point just
                // left of center, then up to the right.
                val check = Path().apply {
                    moveTo(center.x - glyph * 0.36f, center.y)
                    lineTo(center.x - glyph * 0.06f, center.y + glyph * 0.30f)
                    lineTo(center.x + glyph * 0.42f, center.y - glyph * 0.38f)
                }
                drawPath(
                    check,
                    Color.White,
                    style = Stroke(width = glyph * 0.17f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
        }
    }
}

@Composable
private fun BreathingTimerHalo(color: Color, reduceMotion: Boolean) {
    // With reduced motion, no infinite transition is created and the halo stays fixed at phase 0.
    val phase = if (reduceMotion) {
        0f
    } else {
        // The phase eases from 0 to 1 over 1700ms and then reverses, so one full breath takes
        // 3.4s.
        rememberInfiniteTransition(label = "removalBreathing").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1_700, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)),
                repeatMode = RepeatMode.Reverse
            ),
            label = "haloPhase"
        ).value
    }
    androidx.compose.foundation.Canvas(modifier = Modifier.size(178.dp)) {
        // As the phase rises, the ring grows from 0.98 to 1.10 scale, fades from 0.34 to 0.12
        // alpha, and thins from 4dp to 2dp. At its peak the radius is about 97.9dp, past the 89dp
        // half-size of its canvas. With reduced motion, it stays fixed at 1.02, 0.22 and 3dp.
        val scale = if (reduceMotion) 1.02f else 0.98f + phase * 0.12f
        val alpha = if (reduceMotion) 0.22f else 0.34f - phase * 0.22f
        drawCircle(
            color = color.copy(alpha = alpha),
            radius = size.minDimension / 2f * scale,
            style = Stroke(width = (if (reduceMotion) 3.dp else (4f - phase * 2f).dp).toPx())
        )
    }
}
