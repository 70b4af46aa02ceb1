/*
 * Immutable value pairing four strings with a drawable resource id.
 */
package com.selbenor.android.ui

import androidx.annotation.DrawableRes

/**
 * Equality, hashing and copy cover all five fields.
 */
data class ProRow(
    val title: String,
    val detail: String,
    val free: String,
    val pro: String,
    @DrawableRes val icon: Int,
)
