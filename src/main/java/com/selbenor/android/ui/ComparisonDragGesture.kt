/*
 * Turns horizontal drags into changes to selection.reveal, the split position as a fraction of
 * width; when overlay is true no gesture is installed.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal suspend fun PointerInputScope.comparisonDragGesture(
    overlay: Boolean,
    selection: ComparisonSelection
) {
    if (!overlay) {
        detectHorizontalDragGestures { change, dragAmount ->
            change.consume()
            // Pixels become a width fraction, with width at least 1 so it never divides by zero;
            // 50px on a 500px box adds 0.1.
            selection.reveal = (selection.reveal + dragAmount / size.width.coerceAtLeast(1))
                .coerceIn(0.05f, 0.95f)
        }
    }
}
