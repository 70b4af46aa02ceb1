/*
 * Draws a list of expense groups as tappable rows inside one VisitGroup. Each row shows a colored
 * dot, a label taken from the group's first entry, the entry count, the group's summed amount and
 * its share of the overall total. The caller owns the selection in selected. Each row reads it to
 * choose bold text and a check mark, and writes it when tapped, so at most one key is selected at
 * a time.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.VisitExpense

@Composable
internal fun LazyItemScope.ExpenseStatisticsGroupItem(
    groups: List<Map.Entry<String, List<ExpenseEntry>>>,
    selected: MutableState<String?>,
    colors: MutableState<Map<String, String>>,
    total: Long?,
    chartCurrency: String
) {
    VisitGroup {
        // A divider goes only between rows, so the row at index 0 gets none.
        groups.forEachIndexed { index, (key, items) ->
            if (index > 0) HorizontalDivider(color = formDividerColor())
            // groupTotal can be null, and then the row shows a placeholder amount and a dash for
            // the share.
            val groupTotal = VisitExpense.total(items.map { it.item })
            // Tapping a group toggles its selection.
            Row(Modifier.fillMaxWidth().clickable {
                // Tapping the selected key clears the selection, and tapping any other key
                // replaces it. For example, with "a" selected, tapping "a" gives null and tapping
                // "b" gives "b".
                selected.value = if (selected.value == key) null else key
            }.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Keys missing from colors fall back to one fixed color string.
                Box(Modifier.size(10.dp).background(expenseColor(colors.value[key] ?: "64748B"), CircleShape))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // items.first() requires every group to hold at least one entry.
                    Text(
                        text = expenseLabel(items.first().item),
                        fontWeight = if (selected.value == key) FontWeight.Bold else FontWeight.Normal
                    )
                    Text(LF("%d 笔明细", items.size), color = formSecondaryColor(), style = MaterialTheme.typography.bodySmall)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(groupTotal?.let { visitMoney(chartCurrency, VisitExpense.amountText(it)) } ?: L("尚未记录"))
                    // The share appears only when both totals exist and total is above zero, so a
                    // zero total is never used as the divisor.
                    Text(
                        if (groupTotal != null && total != null && total > 0) percent(groupTotal, total) else "—",
                        color = formSecondaryColor(),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(if (selected.value == key) "✓" else "›", Modifier.padding(start = 12.dp), color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
