/*
 * Turns horizontal drags into new guide poses by moving only the center's x, which is kept as a
 * fraction of the given width.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ComparisonGuidesWidthDrag(
    private val width: Float,
    private val change: State<((GuidePose) -> Unit)?>,
    private val current: State<GuidePose>,
) {

    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectDragGestures { pointer, amount ->
            pointer.consume()
            // With a null callback the drag is ignored, though the pointer is still consumed. The
            // new x is clamped to 0.05..0.95, so with width 400 a 40 px drag moves 0.5 to 0.6.
            change.value?.let { callback ->
                val pose = current.value
                callback(
                    pose.copy(center = pose.center.copy(x = (pose.center.x + amount.x / width).coerceIn(0.05f, 0.95f))),
                )
            }
        }
    }
}
