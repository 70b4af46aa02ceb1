/*
 * Converts between one overall total and itemized expenses: a lone "total" or "legacy" entry
 * counts as no items, and basic() rebuilds the list from a single typed amount.
 */
package com.selbenor.android.data

object ExpenseEditing {
    fun itemized(items: List<VisitExpense>) =
        if (items.size == 1 && items[0].categoryID in listOf("total", "legacy")) emptyList() else items

    fun basic(amount: String, existing: List<VisitExpense>): List<VisitExpense>? {
        if (amount.isBlank()) {
            // Blank input keeps a lone unpaid total entry and otherwise clears everything.
            val onlyTotal = existing.singleOrNull()?.takeIf { itemized(existing).isEmpty() && it.paidMinor == null }
            return if (onlyTotal != null) existing else emptyList()
        }
        // Unparseable text returns null so the caller can reject it.
        val minor = VisitExpense.parseMinor(amount) ?: return null
        val total = existing.singleOrNull()?.takeIf { itemized(existing).isEmpty() }
        if (total != null) {
            // An equal amount keeps the entry untouched, including its payment state.
            val item = if (total.paidMinor == minor) total else total.copy(amountMinor = minor, payment = "paid")
            return listOf(item)
        }
        return listOf(VisitExpense(categoryID = "total", amountMinor = minor))
    }
}
