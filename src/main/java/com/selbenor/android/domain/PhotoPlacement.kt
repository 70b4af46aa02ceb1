package com.selbenor.android.domain

/** Affine placement: matrix components a, b, c, d and translation tx, ty, with a scale. */
data class PhotoPlacement(
    val a: Float,
    val b: Float,
    val c: Float,
    val d: Float,
    val tx: Float,
    val ty: Float,
    val scale: Float,
)
