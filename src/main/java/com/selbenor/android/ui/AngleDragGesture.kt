/*
 * Lets a finger drag the nearest of several handles stored as fractions of the view size. On
 * touch-down it measures each handle in pixels and grabs the closest one if it lies within reach.
 * While the finger moves, it rebuilds the list with that handle's new position and passes the list
 * to onChange. dragging holds the grabbed index until the drag ends.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import com.selbenor.android.domain.AnglePoint

internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.angleDragGesture(
    latest: androidx.compose.runtime.State<List<AnglePoint>>,
    dragging: androidx.compose.runtime.MutableState<Int?>,
    onChange: androidx.compose.runtime.State<(List<AnglePoint>) -> Unit>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val pixels = latest.value.map { Offset(it.x * size.width, it.y * size.height) }
    // If the point list is empty this returns without consuming the touch.
    val handle = pixels.indices.minByOrNull { (pixels[it] - down.position).getDistance() } ?: return
    // Only grab the nearest handle when the touch lands within 24dp of it.
    if ((pixels[handle] - down.position).getDistance() > 24.dp.toPx()) return
    // Keeps the finger's offset from the handle so the handle does not jump under it: a handle at
    // (100,100) touched at (110,90) gives (-10,10).
    val grabOffset = pixels[handle] - down.position
    down.consume()
    dragging.value = handle
    try {
        drag(down.id) { change ->
            val position = change.position + grabOffset
            // Reads latest on every move so changes made elsewhere to other points are kept.
            val updated = latest.value.toMutableList()
            updated[handle] = AnglePoint(position.x / size.width, position.y / size.height).bounded()
            onChange.value(updated)
            change.consume()
        }
    } finally {
        // Runs on both completion and cancellation, so no handle stays marked as dragged.
        dragging.value = null
    }
}
