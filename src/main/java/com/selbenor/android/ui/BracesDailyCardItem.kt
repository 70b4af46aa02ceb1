/*
 * Feeds the daily card three things: whether today has any recording, whether the model is not
 * busy, and begin.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.Composable

import com.selbenor.android.domain.RecordingSummary

@Composable
internal fun BracesDailyCardItem(
    summary: RecordingSummary,
    state: RecordsState,
    vm: RecordsViewModel
) = BracesDailyCard(summary.todayCount > 0, !state.busy, vm::begin)
