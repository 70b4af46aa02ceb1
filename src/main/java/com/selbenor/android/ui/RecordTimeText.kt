/*
 * Returns a row-scoped composable showing the date's hour and minute in 24-hour form in its own
 * zone, e.g. 09:05 or 17:30.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal fun RecordTimeText(
    date: ZonedDateTime
): @Composable RowScope.() -> Unit = {
    Text(text = date.format(DateTimeFormatter.ofPattern("HH:mm")))
}
