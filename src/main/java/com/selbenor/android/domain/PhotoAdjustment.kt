/*
 * User edits to a photo; the defaults leave the image unchanged.
 */
package com.selbenor.android.domain

data class PhotoAdjustment(
    val zoom: Float = 1f,
    val panX: Float = 0f,
    val panY: Float = 0f,
    val quarterTurns: Int = 0,
    val fineDegrees: Float = 0f,
    val mirrored: Boolean = false,
)
