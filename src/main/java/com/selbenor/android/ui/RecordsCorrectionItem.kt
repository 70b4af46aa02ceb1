/*
 * Shows the removal card for the selected day, enabled unless the state is busy. Tapping it stores
 * the day's ISO date string in the shared correctionDate state, for whoever holds that state to
 * act on.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.Composable

/** Single-day correction removal tool. */
internal class RecordsCorrectionItem(
    private val selected: java.time.LocalDate,
    private val settings: com.selbenor.android.data.AppSettings,
    private val now: Long,
    private val state: RecordsState,
    private val correctionDate: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        val date = selected
        DayRemovalCard(date, settings, now, !state.busy) { correctionDate.value = date.toString() }
    }
}
