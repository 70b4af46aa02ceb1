/*
 * Drives the orbit's time and spin once per frame. Normally time loops through a 9-second cycle,
 * and spin makes one full turn per cycle. While touched, and for two seconds after release, origin
 * absorbs each frame's time so the phase freezes. After that, extra (spin added by dragging)
 * decays exponentially to zero before normal play resumes.
 */
package com.selbenor.android.ui.welcome

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.setValue
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp

/**
 * The orbit's clock: phase, spin, and where a drag leaves them.
 */
internal class OrbitClock {
    /**
     * Kept in [0, 9) by advance; zero when autoPlay is off.
     */
    var time by mutableDoubleStateOf(0.0)
    var spin by mutableDoubleStateOf(0.0)

    /**
     * Total seconds advanced.
     */
    var elapsed = 0.0
    /**
     * Held time that is subtracted from elapsed, so the phase does not move while grabbed.
     */
    var origin = 0.0
    // Spin added by dragging; once released it eases back to zero.
    var extra = 0.0
    var paused = false
    var touching = false
    // Elapsed time of the last release; for two seconds after it the loop stays held.
    var released = -10.0

    /** Advance one frame of [dt] seconds. */
    fun advance(dt: Double, autoPlay: Boolean) {
        elapsed += dt
        val grabbed = touching || elapsed - released < 2.0
        if (grabbed) {
            origin += dt
            paused = true
        } else if (paused) {
            // Exponential decay; at 60 fps each frame multiplies extra by about 0.905.
            extra *= exp(-6 * dt)
            if (abs(extra) < 0.002) { extra = 0.0; paused = false }
        }
        // Adding 9 and taking the modulo again keeps the result in [0, 9) even when the first
        // remainder is negative.
        time = if (autoPlay) (((elapsed - origin) % 9.0) + 9.0) % 9.0 else 0.0
        spin = (time * 2 * PI / 9.0) + extra
    }
}
