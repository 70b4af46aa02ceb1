/*
 * Shows read-only estimates for the goal editor: the days left, an estimated goal date when one
 * can be computed, and a note on how both are derived from the aligner plan.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.AppSettings
import java.time.LocalDate

@Composable
internal fun ColumnScope.HomeGoalEditorSummary(settings: AppSettings) {
    // When remainingDays returns null, the hint asking for the total count is shown; otherwise the
    // number is put into the day-count text.
    val days = settings.alignerPlan.remainingDays(LocalDate.now())
    Text(
        text = days?.let { LF("预计还剩 %d 天", it) } ?: L("填写总副数后自动计算。"),
        modifier = Modifier.padding(vertical = 16.dp),
        fontWeight = FontWeight.SemiBold,
    )
    // The goal-date line appears only when estimatedGoal returns a date.
    settings.alignerPlan.estimatedGoal(LocalDate.now())?.let { goal ->
        Text(
            text = L("预计目标日期") + " · " + localizedDate(goal),
            modifier = Modifier.padding(bottom = 12.dp),
            color = formSecondaryColor(),
        )
    }
    Text(
        text = L("根据总副数、佩戴周期和当前进度估算。"),
        modifier = Modifier.padding(bottom = 16.dp),
        color = formSecondaryColor(),
    )
}
