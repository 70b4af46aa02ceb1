/*
 * Shows the chosen visit time as zero-padded hours and minutes.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun RowScope.NextVisitEditorTime(hour: MutableIntState, minute: MutableIntState) {
    // For example, hour 9 and minute 5 show as 09:05.
    Text("%02d:%02d".format(hour.intValue, minute.intValue))
}
