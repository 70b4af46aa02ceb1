/*
 * Shows a two-option choice row for how the goal is set, either auto or manual.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun ColumnScope.HomeGoalEditorSource(sourceState: MutableState<String>) {
    // Delegating with by sends reads and writes straight to sourceState, so the caller owns the
    // selected key and sees each change.
    var source by sourceState
    ChoiceRow(
        title = "目标计算",
        value = source,
        choices = listOf(
            "auto" to "按计划自动计算",
            "manual" to "指定目标日期",
        ),
        onChange = { source = it },
    )
}
