/*
 * Turns grouped expense entries and chart settings into a lazy-list item. Each invocation builds an
 * ExpenseStatisticsScreenColumnContent from the stored fields, matched one-to-one by name, and
 * shows its content inside VisitGroup.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbenor.android.data.ExpenseRange

/**
 * Plain values are fixed at construction, while currency, range, selected and colors stay
 * MutableState holders shared with the code that created this item.
 */
internal class StatisticsGroupsItem(
    private val groups: List<Map.Entry<String, List<ExpenseEntry>>>,
    private val chartCurrency: String,
    private val unknown: Int,
    private val demo: Boolean,
    private val total: Long?,
    private val currency: MutableState<String>,
    private val range: MutableState<ExpenseRange>,
    private val entries: List<ExpenseEntry>,
    private val selected: MutableState<String?>,
    private val colors: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The content object is rebuilt on each recomposition rather than kept in a field.
        VisitGroup {
            ExpenseStatisticsScreenColumnContent(
                groups = groups,
                chartCurrency = chartCurrency,
                unknown = unknown,
                demo = demo,
                total = total,
                currency = currency,
                range = range,
                entries = entries,
                selected = selected,
                colors = colors,
            ).run { Content() }
        }
    }
}
