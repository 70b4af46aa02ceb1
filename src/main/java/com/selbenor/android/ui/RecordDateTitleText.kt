/*
 * Returns a row-scoped composable showing the date title, reading the state's value during
 * composition so a change redraws it.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState

internal fun RecordDateTitleText(
    timestamp: MutableLongState
): @Composable RowScope.() -> Unit = {
    Text(text = recordDate(timestamp.longValue))
}
