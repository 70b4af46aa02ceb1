/*
 * Lays out an aligner plan's editable fields in a column, writing each change straight into the
 * caller's state holders. Days per aligner is editable only in single mode; any other mode shows
 * the soft plus hard sum instead. Dual mode adds a note naming the phase that the worn-day count
 * refers to.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.AlignerPhase
import com.selbenor.android.domain.AlignerWearMode
import kotlin.math.max

@Composable
fun ColumnScope.PlanFormContent(
    total: MutableIntState,
    days: MutableIntState,
    number: MutableIntState,
    day: MutableIntState,
    phaseLength: Int,
    currentPhase: AlignerPhase,
    hours: MutableIntState,
    mode: MutableState<AlignerWearMode>,
    softDays: MutableIntState,
    hardDays: MutableIntState,
) {
    // Suggestions span 0..150 but widen to a larger current total, e.g. a total of 200 gives
    // 0..200.
    PlanNumberRow(
        title = "总副数",
        value = total.intValue,
        bounds = 0..1000,
        unit = "副",
        sliderRange = IntRange(0, max(150, total.intValue)),
        onChange = { total.intValue = it },
    )
    if (mode.value == AlignerWearMode.SINGLE) {
        PlanNumberRow(
            title = "每副天数",
            value = days.intValue,
            bounds = 1..365,
            unit = "天",
            sliderRange = IntRange(1, max(60, days.intValue)),
            onChange = { days.intValue = it },
        )
    } else {
        // For example, 10 soft days and 5 hard days display as 15 days.
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(L("每副天数"), modifier = Modifier.weight(1f))
            Text(
                LF("%d 天", softDays.intValue + hardDays.intValue),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
    // Suggestions reach the largest of total, 50 and the current number, e.g. a total of 30 and a
    // number of 40 give 1..50.
    PlanNumberRow(
        title = "当前副数",
        value = number.intValue,
        bounds = 1..1000,
        unit = "副",
        sliderRange = IntRange(1, max(total.intValue, max(50, number.intValue))),
        onChange = { value ->
            // Moving to another aligner restarts the day count
            if (number.intValue != value) {
                // Picking the same number again skips both writes, so the day count is kept.
                number.intValue = value
                day.intValue = 1
            }
        },
    )
    // Suggestions run to the phase length, or further when the day count already exceeds it, e.g.
    // a phase of 14 and a day of 20 give 1..20, while the accepted range still goes up to 100000.
    PlanNumberRow(
        title = "已戴天数",
        value = day.intValue,
        bounds = 1..100000,
        unit = "天",
        sliderRange = IntRange(1, phaseLength.coerceAtLeast(day.intValue)),
        onChange = { day.intValue = it },
    )
    if (mode.value == AlignerWearMode.DUAL) {
        Text(
            L(
                when (currentPhase) {
                    AlignerPhase.HARD -> "已戴天数指当前硬膜阶段。"
                    else -> "已戴天数指当前软膜阶段。"
                }
            ),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = formSecondaryColor(),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Target hours are limited to 1..24, the same values offered as suggestions, and the trailing
    // lambda stores the chosen value.
    PlanNumberRow(
        "每日佩戴目标",
        hours.intValue,
        1..24,
        "小时",
        IntRange(1, 24),
        false,
    ) { hours.intValue = it }
}
