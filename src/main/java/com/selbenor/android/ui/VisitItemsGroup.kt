/*
 * Turns the expense fields into a lazy-list item by wrapping VisitItemsContent in a VisitGroup,
 * handing the same state objects through so the inner content reads and writes the caller's state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selbenor.android.data.ExpenseDraft
import com.selbenor.android.data.VisitExpense

internal class VisitItemsGroup(private val currency: MutableState<String>, private val amount: MutableState<String>, private val items: List<VisitExpense>?, private val drafts: MutableState<List<ExpenseDraft>>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        VisitGroup(VisitItemsContent(currency, amount, items, drafts))
    }
}
