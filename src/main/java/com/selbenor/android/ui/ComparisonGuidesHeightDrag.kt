/*
 * Turns vertical drags into new guide poses by moving only the center's y, which is kept as a
 * fraction of the given height.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ComparisonGuidesHeightDrag(
    private val height: Float,
    private val change: State<((GuidePose) -> Unit)?>,
    private val current: State<GuidePose>,
) {

    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectDragGestures { pointer, amount ->
            pointer.consume()
            // With a null callback the drag is ignored, though the pointer is still consumed. The
            // new y is clamped to 0.05..0.95, so with height 200 a 20 px drag moves 0.5 to 0.6.
            change.value?.let { callback ->
                val pose = current.value
                callback(
                    pose.copy(center = pose.center.copy(y = (pose.center.y + amount.y / height).coerceIn(0.05f, 0.95f))),
                )
            }
        }
    }
}
