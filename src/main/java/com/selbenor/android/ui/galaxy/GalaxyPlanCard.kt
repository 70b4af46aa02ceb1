/*
 * Draws a selectable plan card: a rounded surface with a field of small stars, an outline that
 * turns to the accent when selected with one bright point circling it, and a press scale. The
 * stars and the circling point use the geometry and drawing helpers beside this file; the content
 * is laid out on top.
 */
package com.selbenor.android.ui.galaxy

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.random.Random

/**
 * [starCount] sets how dense the star field is (one star drawn per hundred) and [starAlpha] how
 * bright; [surface] fills the card and [outline] draws its edge while not selected.
 */
@Composable
fun GalaxyPlanCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean,
    starCount: Float,
    starAlpha: Float,
    surface: Color,
    outline: Color,
    content: @Composable () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    val press = remember { MutableInteractionSource() }
    val pressed by press.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed) PRESS_SCALE else 1f,
        tween(PRESS_SCALE_MS, easing = EaseOutStrong),
        label = "press",
    )
    val lap by rememberInfiniteTransition(label = "lap").animateFloat(
        0f, 1f, infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Restart), label = "lap",
    )
    // Fixed seeds keep every star in place from frame to frame.
    val stars = remember(starCount) {
        val random = Random(starCount.toInt())
        List((starCount / 100f).toInt()) { Triple(random.nextFloat(), random.nextFloat(), random.nextFloat()) }
    }
    val shape = RoundedCornerShape(24.dp)
    Box(
        modifier
            .scale(scale)
            .clip(shape)
            .clickable(interactionSource = press, indication = null, onClick = onClick)
            .drawBehind {
                drawRect(surface)
                surface(0.dp) { _, _, w, h ->
                    stars.forEach { (x, y, a) ->
                        drawCircle(rgba(255, 255, 255, a * starAlpha * 0.5f), 0.8f, Offset(x * w, y * h))
                    }
                    drawRoundRect(
                        if (selected) accent else outline,
                        cornerRadius = CornerRadius(minOf(24f, w / 2f, h / 2f)),
                        style = Stroke(if (selected) 2f else 1f),
                    )
                    if (selected) drawCircle(accent, 3f, galaxyBorderPoint(lap, 0f, 0f, w, h, 1f))
                }
            },
    ) { content() }
}
