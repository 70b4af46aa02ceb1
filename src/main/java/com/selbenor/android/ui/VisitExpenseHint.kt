/*
 * Shows a small hint whose text switches on whether the shared drafts list is empty, the same test
 * VisitItemsContent uses to choose between typing an amount and summing the items.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbenor.android.data.ExpenseDraft

internal class VisitExpenseHint(private val drafts: MutableState<List<ExpenseDraft>>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Because drafts.value is read here, the hint recomposes whenever the drafts list changes.
        Text(
            text = L(if (drafts.value.isEmpty()) "可直接填写本次费用，免费保存。" else "本次费用按付费项目自动合计。"),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
            color = formSecondaryColor(),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
