/*
 * Handles one touch sequence on a rotated ruler guide. A first press is accepted only near the
 * ruler; after that, pan and twist gestures move and turn its pose until every pointer lifts. The
 * center is stored as fractions of the area size and the angle in degrees, and each new pose goes
 * out through the callback held in state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.comparisonRulerGesture(
    current: State<GuidePose>,
    change: State<(GuidePose) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val center = current.value.center
    // Gives the press offset from the ruler center in pixels. With a size of 1000x800 and
    // center (0.5, 0.5), a press at (600, 400) gives (100, 0).
    val local = down.position - Offset(size.width * center.x, size.height * center.y)
    val radians = Math.toRadians(current.value.angle.toDouble())
    // Touch position in the ruler's rotated frame: along and across its axis.
    val same = local.x * kotlin.math.cos(radians) + local.y * kotlin.math.sin(radians)
    val across = -local.x * kotlin.math.sin(radians) + local.y * kotlin.math.cos(radians)
    // Along the axis, the reach is 40% of the shorter side plus 12 dp. Across the axis, it
    // is 24 dp either way. A press outside this area returns without being consumed.
    val touch = kotlin.math.min(size.width, size.height) * 0.4 + 12.dp.toPx()
    if (abs(same) > touch || abs(across) > 24.dp.toPx()) return
    down.consume()
    // The pose is accumulated locally from here, so state updates made during the gesture
    // are not read back into it.
    var pose = current.value
    var event = awaitPointerEvent()
    while (true) {
        val pan = event.calculatePan()
        val rotation = event.calculateRotation()
        if (pan != Offset.Zero || rotation != 0f) {
            // Pan is divided by size so the center stays fractional. Rotation is added in
            // degrees, and the remainder keeps the angle within (-360, 360).
            pose = GuidePose(
                center = Offset(
                    (
                        pose.center.x +
                            pan.x / size.width
                        ).coerceIn(
                            0.05f,
                                0.95f,
                        ),
                    (pose.center.y + pan.y / size.height).coerceIn(0.05f, 0.95f),
                ),
                angle = (pose.angle + rotation) % 360f,
            )
            change.value(pose)
        }
        event.changes.forEach(PointerInputChange::consume)
        // The loop ends once no pointer is pressed, after that last event has also been
        // consumed.
        if (event.changes.none(PointerInputChange::pressed)) return
        event = awaitPointerEvent()
    }
}
