/*
 * Wraps SelectedHeaderContent in VisitGroup as a lazy-list item, built from three shared state
 * holders.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Keeps the holders rather than their values, so the content sees their current state.
 */
internal class StatisticsSelectedHeader(
    private val start: MutableState<String>,
    private val selected: MutableState<String?>,
    private val end: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        VisitGroup(SelectedHeaderContent(start, selected, end))
    }
}
