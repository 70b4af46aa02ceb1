package com.selbenor.android.ui.welcome

/** One phase's geometry, as returned by [stageAt]. */
internal data class Stage(
    /** Orbit radius. */
    val radius: Double,
    /** Tilt of the orbit, in degrees. */
    val tilt: Double,
    /** Ring visibility. */
    val ringAlpha: Float,
    /** Scale of the centre tile. */
    val centre: Float,
    /** Arrow progress. */
    val arrow: Float,
)
