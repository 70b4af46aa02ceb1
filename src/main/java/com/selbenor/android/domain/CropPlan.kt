/*
 * Holds a crop rectangle's position and size, plus an output size.
 */
package com.selbenor.android.domain

data class CropPlan(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
    val outputWidth: Int,
    val outputHeight: Int
)
