/*
 * Holds one scheduled reminder's id, trigger time in epoch milliseconds, and title.
 */
package com.selbenor.android.domain

data class ReminderPlan(val id: Int, val at: Long, val title: String)
