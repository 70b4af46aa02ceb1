/*
 * Renders a lazy-list caption for the paid-items section, picking its wording by whether the visit
 * is expense-only; it keeps no state and only reads visit.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbenor.android.data.Appointment

internal class VisitExpenseTitle(private val visit: Appointment) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = L(if (visit.expenseOnly) "付费项目" else "本次复诊付费项目"),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
            color = formSecondaryColor()
        )
    }
}
