/*
 * Draws the app's continuous slider, the plain material3 Slider without steps, for the plan
 * editor's number rows and the comparison divider.
 */
package com.selbenor.android.ui

import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The value moves continuously; callers round or clamp what onValueChange receives.
 */
@Composable
fun SmoothPillSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    enabled: Boolean = true,
) {
    Slider(value = value, onValueChange = onValueChange, modifier = modifier, enabled = enabled, valueRange = valueRange)
}
