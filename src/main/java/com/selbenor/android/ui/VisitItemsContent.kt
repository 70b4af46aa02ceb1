/*
 * Builds the body of the visit's expense group: a currency picker, then a row that either takes a
 * typed amount or shows a computed total. Which one appears depends on whether the shared drafts
 * list is empty; with drafts, the figure comes from items instead of amount. The caller owns all
 * four values, and the picker and input write back into currency and amount.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selbenor.android.data.ExpenseDraft
import com.selbenor.android.data.VisitExpense

import java.util.Currency

internal class VisitItemsContent(private val currency: MutableState<String>, private val amount: MutableState<String>, private val items: List<VisitExpense>?, private val drafts: MutableState<List<ExpenseDraft>>) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val visitItems = items
        val cur = currency.value
        // The current code is appended before distinct(), so a stored code outside the fixed list
        // still shows once; for example "CHF" adds a fourteenth option, while "USD" adds nothing.
        VisitChoiceMenu(
            label = "币种",
            value = cur,
            options = listOf(
                "CNY",
                "USD",
                "EUR",
                "TWD",
                "HKD",
                "MOP",
                "JPY",
                "KRW",
                "GBP",
                "CAD",
                "AUD",
                "SGD",
                "MXN",
                currency.value
            ).distinct().map { code ->
                // Fall back to the bare code when the JVM doesn't know the currency
                code to "$code · ${runCatching { Currency.getInstance(code).getDisplayName(appLocale()) }.getOrDefault(code)}"
            }
        ) { code -> currency.value = code }
        HorizontalDivider(color = formDividerColor())
        Row(
            Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // The label turns semibold only while drafts exist, matching the computed total beside
            // it.
            Text(
                text = L("本次费用"),
                modifier = Modifier.weight(1f),
                fontSize = 17.sp,
                fontWeight = if (drafts.value.isEmpty()) FontWeight.Normal else FontWeight.SemiBold
            )
            // Without drafts the amount is typed by hand as a decimal; once any draft exists the
            // field is hidden, and this code leaves amount as it was rather than clearing it.
            if (drafts.value.isEmpty()) {
                VisitInput(
                    value = amount.value,
                    onValueChange = { amount.value = it },
                    label = "输入金额",
                    modifier = Modifier.width(140.dp),
                    decimal = true
                )
            } else {
                // The total of items is formatted in the current currency; when items is null, the
                // fallback prompt is shown instead.
                Text(
                    text = visitItems?.let { VisitExpense.total(it) }?.let {
                        visitMoney(currency.value, VisitExpense.amountText(it))
                    } ?: L("填写分项金额后自动合计"),
                    color = formSecondaryColor(),
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
