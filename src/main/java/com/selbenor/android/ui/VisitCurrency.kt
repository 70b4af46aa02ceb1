/*
 * The currencies a visit can be archived in, offered by the editor's currency menu. The codes are
 * those of the expense fields' fixed list; each name is the JVM's Simplified Chinese display name,
 * which the menu passes through L like the app's other source texts.
 */
package com.selbenor.android.ui

import java.util.Currency
import java.util.Locale

data class VisitCurrency(val code: String, val nativeName: String) {
    companion object {
        val choices = listOf(
            "CNY", "USD", "EUR", "TWD", "HKD", "MOP", "JPY", "KRW", "GBP", "CAD", "AUD", "SGD", "MXN"
        ).map { VisitCurrency(it, Currency.getInstance(it).getDisplayName(Locale.SIMPLIFIED_CHINESE)) }
    }
}
