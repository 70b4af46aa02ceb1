/*
 * Installs the orbit drag handler, running one press tracker per gesture.
 */
package com.selbenor.android.ui.welcome

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Touch-to-spin. Unless motion is reduced, each press can drag the orbit along.
 */
internal suspend fun PointerInputScope.orbitGestures(
    reduced: MutableState<Boolean>,
    density: Float,
    clock: OrbitClock,
    view: View,
) {
    // The flag is read once when the block starts, so a later change has no effect until the block
    // restarts.
    if (reduced.value) return
    awaitEachGesture { trackOrbitPress(density, clock, view) }
}
