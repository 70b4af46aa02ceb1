/*
 * Immutable reminder with an id, a trigger time in epoch milliseconds and a title.
 */
package com.selbenor.android.domain

data class TimerReminder(val id: Int, val at: Long, val title: String)
