/*
 * Immutable value pairing a comparison path with its title and editing title.
 */
package com.selbenor.android.ui

data class ComparisonEditReference(
    val path: String,
    val title: String,
    val editingTitle: String,
)
