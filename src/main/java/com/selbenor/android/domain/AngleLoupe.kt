/*
 * Placement, size and content offset of a zoomed magnifier circle.
 */
package com.selbenor.android.domain

data class AngleLoupe(
    val x: Float,
    val y: Float,
    val radius: Float,
    val translateX: Float,
    val translateY: Float,
    val zoom: Float
)
