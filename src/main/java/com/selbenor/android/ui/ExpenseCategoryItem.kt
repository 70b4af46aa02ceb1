/*
 * Renders the expense categories inside one lazy list item as a grid with two categories per row.
 * Each category is a tinted rounded chip with a colored dot and its title. Tapping a chip passes
 * its category to onSelect, and a long press writes it into the shared deletion state. The caller
 * owns both MutableState values, so writing deletion or changing colors triggers recomposition
 * wherever they are read.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selbenor.android.data.ExpenseCategory

/**
 * Content is an extension on LazyItemScope, so it can only be called from inside a lazy list item.
 */
internal class ExpenseCategoryItem(
    private val categories: List<ExpenseCategory>,
    private val onSelect: (ExpenseCategory) -> Unit,
    private val colors: MutableState<Map<String, String>>,
    private val deletion: MutableState<ExpenseCategory?>
) {
    /**
     * The opt-in is needed for combinedClickable, which is marked experimental.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyItemScope.Content() {
        VisitGroup {
            Column(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Two categories per row; a lone last category keeps half the width via a spacer.
                categories.chunked(2).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each chip has weight 1f, so two chips split a row evenly. For example,
                        // five categories chunk into rows of 2, 2 and 1.
                        row.forEach { category ->
                            val color = expenseColor(colors.value[category.id] ?: "64748B")
                            // clip comes before background and combinedClickable, so the tint and
                            // the press indication stay inside the rounded corners. Padding comes
                            // last, so the clickable area includes it, and heightIn keeps each
                            // chip at least 44 dp tall.
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(color.copy(alpha = 0.09f))
                                    .combinedClickable(
                                        onLongClickLabel = L("删除付费项目"),
                                        onLongClick = {
                                            deletion.value = category
                                        },
                                        onClick = { onSelect(category) }
                                    )
                                    .heightIn(min = 44.dp)
                                    .padding(horizontal = 8.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .background(color, CircleShape)
                                )
                                Spacer(Modifier.width(6.dp))
                                // Ids starting with "custom:" show their title unchanged. All
                                // other titles go through L.
                                Text(
                                    if (category.id.startsWith("custom:")) category.title else L(category.title),
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                        // In the five-category example, the third row holds one chip, so this
                        // spacer takes the second weight share.
                        if (row.size == 1) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
