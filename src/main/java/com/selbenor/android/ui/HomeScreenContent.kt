/*
 * Renders the home summary card: a header row, then either aligner tiles (two rows of two, plus a
 * tappable change surface) or three general treatment tiles, chosen by settings.aligner. The
 * composable keeps no state of its own. Each tap only writes into a MutableState the caller owns
 * (showStart, showPlan, showGoal, showVisits, confirmChange), so the caller decides what happens
 * next. Every tap target is disabled while state.busy is true. The day counts arrive already
 * computed and nullable, and a null count shows the not-set label.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.AlignerPhase
import com.selbenor.android.domain.AlignerPlan
import com.selbenor.android.domain.AlignerWearMode
import java.time.LocalDate

/**
 * As a ColumnScope extension it can only be called from inside a Column's content.
 */
@Composable
internal fun ColumnScope.HomeScreenContent(
    settings: AppSettings,
    state: RecordsState,
    plan: AlignerPlan,
    date: LocalDate,
    showStart: MutableState<Boolean>,
    showPlan: MutableState<Boolean>,
    goalDays: Long?,
    showGoal: MutableState<Boolean>,
    confirmChange: MutableState<AlignerPlan?>,
    day: Long?,
    visitDays: Long?,
    showVisits: MutableState<Boolean>,
) {
    // Wraps all rows with 16dp padding and 12dp vertical gaps.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title's weight(1f) takes the leftover width, which pushes the wear-hours text to the
        // right edge.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                // Custom stage names are shown as entered; only the default name is localized.
                if (settings.aligner) {
                    // This is an exact string comparison, so any other stage value, even a
                    // slightly edited default, is shown raw.
                    if (settings.stage != "常规治疗阶段1") settings.stage else L(settings.stage)
                } else L("治疗概览"),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The planned daily wear hours appear only in aligner mode.
            if (settings.aligner) {
                Text(
                    LF("计划佩戴 %d 小时/天", settings.wearHours),
                    style = MaterialTheme.typography.bodySmall,
                    color = formSecondaryColor(),
                )
            }
        }
        if (settings.aligner) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null from firstWearDays(date) shows the not-set label, and a tap raises
                // showStart.
                HomeMetric(
                    R.drawable.ic_records,
                    settings.firstWearDays(date)?.let { LF("%d 天", it) } ?: L("未设置"),
                    L("已佩戴天数"),
                    Modifier.weight(1f),
                    enabled = !state.busy,
                    prominent = false,
                ) { showStart.value = true }
                HomeMetric(
                    R.drawable.ic_layers,
                    settings.number.takeIf { it > 0 }?.let { LF("第 %d 副", it) } ?: L("未设置"),
                    plan.currentDay(date)?.let {
                        // In DUAL mode the current phase title is prefixed to the day count; other
                        // modes show only the day.
                        if (plan.mode == AlignerWearMode.DUAL) LF("%s · 第 %d 天", L(plan.currentPhase.title), it)
                        else LF("第 %d 天", it)
                    } ?: L("当前牙套"),
                    Modifier.weight(1f),
                    enabled = !state.busy,
                    prominent = false,
                ) { showPlan.value = true }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HomeMetric(
                    R.drawable.ic_swap,
                    plan.currentDay(date)?.let { LF("%d 天", (plan.phaseDays - it).coerceAtLeast(0)) } ?: L("未设置"),
                    L(if (plan.currentPhase == AlignerPhase.SOFT) "距换硬膜" else "距离下次更换"),
                    Modifier.weight(1f),
                    enabled = !state.busy,
                    prominent = false,
                ) { showPlan.value = true }
                HomeMetric(
                    R.drawable.ic_goal_flag,
                    goalDays?.let { if (it > 0) LF("%d 天", it) else L("目标日已到") } ?: L("未设置"),
                    L("距阶段目标"),
                    Modifier.weight(1f),
                    enabled = !state.busy,
                    prominent = false,
                ) { showGoal.value = true }
            }
            // A tap copies the current plan into confirmChange. The surface is disabled when busy
            // or when nextPosition() returns null, so no change can be started without a next
            // position. The background is the primary colour at 6.5% alpha.
            Surface(
                onClick = { confirmChange.value = plan },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy && plan.nextPosition() != null,
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = .065f),
            ) {
                    HomeScreenSurfaceContent(plan)
            }
        } else {
            // The non-aligner layout has three non-compact tiles with tighter 10dp spacing.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Unlike the other counts, day is shown without clamping.
                HomeMetric(
                    R.drawable.ic_records,
                    day?.let { LF("%d 天", it) } ?: L("未设置"),
                    L("治疗进度"),
                    Modifier.weight(1f),
                    enabled = !state.busy,
                    prominent = true,
                ) { showPlan.value = true }
                HomeMetric(
                    R.drawable.ic_category_milestone,
                    visitDays?.let { LF("%d 天", it.coerceAtLeast(0)) } ?: L("未设置"),
                    L("距下次复诊"),
                    Modifier.weight(1f),
                    enabled = !state.busy,
                    prominent = true,
                ) { showVisits.value = true }
                // This uses the same goal rule as the aligner row, under a different caption.
                HomeMetric(
                    R.drawable.ic_goal_flag,
                    goalDays?.let { if (it > 0) LF("%d 天", it) else L("目标日已到") } ?: L("未设置"),
                    L("距目标日期"),
                    Modifier.weight(1f),
                    enabled = !state.busy,
                    prominent = true,
                ) { showGoal.value = true }
            }
        }
    }
}

/**
 * Label of the change surface: the soft phase changes to hard, any other phase to the next
 * aligner.
 */
@Composable
private fun HomeScreenSurfaceContent(plan: AlignerPlan) {
    Text(
        L(if (plan.currentPhase == AlignerPhase.SOFT) "更换为硬膜" else "更换下一副"),
        Modifier.fillMaxWidth().padding(16.dp),
        fontWeight = FontWeight.SemiBold,
    )
}
