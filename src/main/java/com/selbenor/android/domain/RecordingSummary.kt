/*
 * Holds the number of distinct recorded days and today's record count.
 */
package com.selbenor.android.domain

data class RecordingSummary(
    val recordedDays: Int,
    val todayCount: Int,
)
