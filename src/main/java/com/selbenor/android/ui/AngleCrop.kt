/*
 * Pairs a bitmap with an optional date, number and day, each of which may be null.
 */
package com.selbenor.android.ui

import android.graphics.Bitmap

data class AngleCrop(
    val bitmap: Bitmap,
    val date: Long?,
    val number: Int?,
    val day: Int?,
)
