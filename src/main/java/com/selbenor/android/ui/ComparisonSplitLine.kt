/*
 * Draws a draggable vertical divider whose x position is selection.reveal times the panel width.
 * Dragging writes a new fraction back into selection.reveal. It reads maxWidth, so it must run
 * inside BoxWithConstraints.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * A 44dp touch strip centred on the split, with a 2dp white line drawn at its centre.
 */
@Composable
internal fun BoxWithConstraintsScope.ComparisonSplitLine(
    selection: ComparisonSelection,
) {
    // The width in pixels turns drag distances into fractions. It is also a pointerInput key, with
    // selection, so the gesture handler restarts when the width or selection changes.
    val toPx = with(LocalDensity.current) { maxWidth.toPx() }
    // For example, with a maxWidth of 360dp and reveal 0.5, the split sits at 180dp.
    val reveal = maxWidth * selection.reveal
    // Shifting left by 22dp, half the strip width, centres the strip on the split: at 180dp it
    // spans 158 to 202dp.
    Box(
        modifier =
            Modifier
                .offset(
                    x = reveal - 22.dp,
                    y = 0.dp,
                ).width(44.dp)
                .fillMaxHeight()
                .semantics(
                    mergeDescendants = false,
                    properties = {
                        contentDescription = L("拖动对比分割线")
                    },
                ).pointerInput(
                    toPx,
                    selection,
                    {
                        // Horizontal drags shift the split by their share of the panel width.
                        detectDragGestures { change, offset ->
                            change.consume()
                            // For example, at 1080px wide, a 108px drag adds 0.1, so 0.9 becomes
                            // 1.0, which is clamped to 0.95. This keeps the split off both edges.
                            selection.reveal = (selection.reveal + offset.x / toPx).coerceIn(0.05f, 0.95f)
                        }
                    },
                ),
        contentAlignment = Alignment.Center,
        content = {
            Box(
                modifier = Modifier.width(2.dp).fillMaxHeight().background(Color.White),
            )
        },
    )
}
