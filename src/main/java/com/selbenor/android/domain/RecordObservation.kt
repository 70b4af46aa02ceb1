/*
 * A user observation; categoryId holds an ObservationCategory id string.
 */
package com.selbenor.android.domain

data class RecordObservation(
    val id: String,
    val categoryId: String,
    val title: String,
    val location: String,
    val note: String,
    val requiresAttention: Boolean,
)
