/*
 * Immutable center offset and angle, defaulting to (.5, .5) and zero.
 */
package com.selbenor.android.ui

import androidx.compose.ui.geometry.Offset

internal data class GuidePose(
    val center: Offset = Offset(.5f, .5f),
    val angle: Float = 0f
)
