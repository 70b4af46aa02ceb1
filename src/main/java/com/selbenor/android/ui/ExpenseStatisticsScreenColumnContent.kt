/*
 * Renders the summary block of an expense statistics column: a header with the overall total and
 * entry count, a ring chart whose arcs are sized by each category group's share of the total, a
 * text list of categories too small to read on the ring, and footnotes. All sections read the same
 * constructor values, and the groups list drives the accessibility text, the arcs and the
 * small-category list in one shared order. Content is a ColumnScope extension, so it must be
 * called inside a Column. It reads the MutableState values during composition, so changing them
 * recomposes it.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.data.ExpenseRange
import com.selbenor.android.data.VisitExpense

/**
 * Each group pairs a category key with its entries: the key indexes colors and is compared with
 * selected, while the label comes from the first entry's item. currency formats the header total,
 * whereas chartCurrency formats the per-category amounts in the chart description.
 */
internal class ExpenseStatisticsScreenColumnContent(
        private val groups: List<Map.Entry<String, List<ExpenseEntry>>>,
        private val chartCurrency: String,
        private val unknown: Int,
        private val demo: Boolean,
        private val total: Long?,
        private val currency: MutableState<String>,
        private val range: MutableState<ExpenseRange>,
        private val entries: List<ExpenseEntry>,
        private val selected: MutableState<String?>,
        private val colors: MutableState<Map<String, String>>
) {
        @Composable
        fun ColumnScope.Content() {
                Row(
                        Modifier.padding(top = 20.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                ) {
                        Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.Start
                        ) {
                                Text(L(if (demo) "分类统计示例" else "累计实际支出"),
                                        color = formSecondaryColor())
                                // A null total shows a placeholder text instead of a formatted
                                // amount.
                                Text(
                                        total?.let {
                                                visitMoney(currency.value,
                                                        VisitExpense.amountText(it))
                                        } ?: L("尚未记录费用"), fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.headlineLarge)
                                Text(L(range.value.title), color = formSecondaryColor(),
                                        style = MaterialTheme.typography.bodySmall)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                                Text(L("费用分布"))
                                // The count is the number of individual entries, not the number of
                                // category groups.
                                Text(LF("%d 笔明细", entries.size), color = formSecondaryColor(),
                                        style = MaterialTheme.typography.bodySmall)
                        }
                }
                // Builds one "label amount" pair per group, joined by commas, used only as the
                // chart's content description because the drawn arcs carry no accessible text.
                // first() throws on an empty list, so every group must hold at least one entry.
                val categoryText = groups.joinToString(", ") { (_, categoryEntries) ->
                        val categoryLabel = expenseLabel(categoryEntries.first().item)
                        val categoryTotal = VisitExpense.total(categoryEntries.map { it.item })
                        val categoryAmount = categoryTotal?.let {
                                val subAmt = VisitExpense.amountText(it)
                                // A null result from visitMoney falls back to the same placeholder
                                // as a group with no summed amount.
                                visitMoney(chartCurrency, subAmt) ?: L("尚未记录")
                        } ?: L("尚未记录")
                        "$categoryLabel $categoryAmount"
                }
                Box(
                        Modifier.fillMaxWidth().height(260.dp).semantics {
                                contentDescription = "${L("费用分布")}: $categoryText"
                        },
                        contentAlignment = Alignment.Center
                ) {
                        // The colour is read here because the Canvas draw lambda is not composable
                        // and cannot read MaterialTheme.
                        val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
                        Canvas(modifier = Modifier.size(220.dp).padding(8.dp)) {
                                // Size applies before padding, so the drawing area is 204dp
                                // square: stroke 0.16 × 204 ≈ 32.6, bounding square 204 − 32.6 ≈
                                // 171.4, offset ≈ 16.3 on each side. The stroke straddles the path
                                // by half its width, so the ring's outer edge just reaches the
                                // canvas edge.
                                val strokeWidth = size.minDimension * 0.16f
                                val radius = size.minDimension - strokeWidth
                                val topLeft = Offset((size.width - radius) / 2f,
                                        (size.height - radius) / 2f)
                                // A null or zero total would make the shares undefined, so a plain
                                // full ring in surfaceVariant is drawn instead.
                                if (total != null && total > 0) {
                                        // −90 degrees is the top of the circle; arcs then run
                                        // clockwise in the order of groups.
                                        var startAngle = -90f
                                        groups.forEach { (categoryKey, categoryEntries) ->
                                                val categoryTotal = VisitExpense.total(
                                                        categoryEntries.map { it.item }) ?: 0L
                                                // Groups with no positive amount draw nothing and do
                                                // not advance startAngle, so no gap is left for
                                                // them.
                                                if (categoryTotal > 0) {
                                                        // Example: a category summing to 250 of a 1000 total
                                                        // sweeps 0.25 × 360 = 90 degrees. When the positive
                                                        // category totals add up to total, the arcs close
                                                        // the full circle.
                                                        val sweep =
                                                                (categoryTotal.toDouble() / total *
                                                                        360).toFloat()
                                                        // A key missing from colors falls back to one fixed
                                                        // colour string.
                                                        val baseColor =
                                                                colors.value[categoryKey]
                                                                        ?: "64748B"
                                                        val isSelected =
                                                                selected.value == null ||
                                                                        selected.value == categoryKey
                                                        // The slice matching the selected key stays fully
                                                        // opaque, and the other slices are dimmed to 30
                                                        // percent alpha.
                                                        val alpha =
                                                                if (isSelected) 1f else 0.3f
                                                        drawArc(
                                                                color = expenseColor(baseColor)
                                                                        .copy(alpha = alpha),
                                                                startAngle = startAngle,
                                                                sweepAngle = sweep,
                                                                useCenter = false,
                                                                topLeft = topLeft,
                                                                size = Size(radius, radius),
                                                                style = Stroke(
                                                                        width = strokeWidth)
                                                        )
                                                        startAngle += sweep
                                                }
                                        }
                                } else {
                                        drawArc(color = surfaceVariant, startAngle = 0f,
                                                sweepAngle = 360f, useCenter = false,
                                                topLeft = topLeft, size = Size(radius, radius),
                                                style = Stroke(width = strokeWidth))
                                }
                        }
                        // The Box centres the icon inside the ring. Its description is null
                        // because the Box semantics already describe the chart.
                        Icon(
                                painter = painterResource(R.drawable.brand_tooth),
                                contentDescription = null,
                                modifier = Modifier.size(64.dp),
                                tint = formSecondaryColor()
                        )
                }
                // Keeps groups whose share is at most one percent, since their arcs are too thin
                // to read. For example, 5 of 1000 (0.005) is kept and 20 of 1000 (0.02) is not.
                // Groups with a null or zero amount are never kept, and no group is kept when
                // total is null or zero.
                val smallCategories = groups.filter { (_, categoryEntries) ->
                        val categoryTotal = VisitExpense.total(categoryEntries.map { it.item })
                        total?.let { tot ->
                                if (tot > 0 && categoryTotal != null && categoryTotal > 0) {
                                        categoryTotal.toDouble() / tot <= 0.01
                                } else false
                        } ?: false
                }
                smallCategories.forEach { (key, categoryEntries) ->
                        val textLabel = expenseLabel(categoryEntries.first().item)
                        val categoryTotal = VisitExpense.total(categoryEntries.map { it.item }) ?: 0L
                        // The filter already requires a positive total, so the 0L fallback is
                        // never used here.
                        val displayText = "$textLabel · ${percent(categoryTotal, total ?: 0L)}"
                        Text(
                                text = displayText,
                                modifier = Modifier.padding(bottom = 8.dp),
                                color = expenseColor(colors.value[key] ?: "64748B"),
                                style = MaterialTheme.typography.bodySmall
                        )
                }
                // Entries counted in unknown add nothing to the arcs, so this note shows how many
                // amounts the chart leaves out.
                if (unknown > 0)
                        Text(
                                LF("%d 项费用尚未记录金额", unknown),
                                color = formSecondaryColor(),
                                style = MaterialTheme.typography.bodySmall
                        )
                // This note is always shown, whatever the data.
                Text(
                        L("不同币种分别统计。"),
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = formSecondaryColor(),
                        style = MaterialTheme.typography.bodySmall
                )
        }
}
