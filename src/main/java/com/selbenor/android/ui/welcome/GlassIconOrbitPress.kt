/*
 * Turns one pointer press into orbit motion. It follows only the first finger down. Once that
 * finger passes the slop, it marks the clock as touched and feeds horizontal movement into the
 * clock's offset.
 */
package com.selbenor.android.ui.welcome

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Tracks one press. Once the finger has moved past the touch slop, horizontal drag is added to
 * the orbit offset; on release the clock records when the touch ended.
 */
internal suspend fun AwaitPointerEventScope.trackOrbitPress(density: Float, clock: OrbitClock, view: View) {
    // Unconsumed is not required, so a down event already consumed elsewhere still starts
    // tracking.
    val down = awaitFirstDown(requireUnconsumed = false)
    var startedHaptic = false
    var position = down.position
    try {
        var change = awaitPointerEvent()
        while (true) {
            // The loop ends when the original pointer is missing from an event or has lifted, and
            // other fingers are ignored.
            val tracked = change.changes.firstOrNull { it.id == down.id } ?: break
            if (!tracked.pressed) break
            // The slop is in dp, so at density 2 the finger must travel 8 px from the down point
            // before dragging begins. The haptic tick fires only once per press.
            if (!startedHaptic && (tracked.position - down.position).getDistance() >= TouchSlopDp * density) {
                clock.touching = true
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                startedHaptic = true
            }
            if (startedHaptic) {
                // Changes stay unconsumed until the slop is passed.
                tracked.consume()
                // The delta is taken from the last tracked position, so at density 2 a 240 px move
                // is 120 dp and adds 1 to extra.
                val dxDp = (tracked.position.x - position.x) / density
                clock.extra += dxDp / GestureGain
                position = tracked.position
            }
            change = awaitPointerEvent()
        }
    } finally {
        // This runs even when the gesture is cancelled, so touching never stays true after a
        // press.
        clock.touching = false
        clock.released = clock.elapsed
    }
}

private const val TouchSlopDp = 4f

/** Horizontal drag in dp per unit of orbit offset. */
private const val GestureGain = 120f
