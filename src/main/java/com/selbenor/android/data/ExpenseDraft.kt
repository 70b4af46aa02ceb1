/*
 * Holds the editable amount text and note for one expense, seeded from its saved values, and turns
 * them back into a validated expense.
 */
package com.selbenor.android.data

data class ExpenseDraft(
    val original: VisitExpense,
    val amount: String = original.paidMinor?.let { VisitExpense.amountText(it) }.orEmpty(),
    val note: String = original.note,
) {
    // Any exception from parsing or validated() becomes null, so callers must treat null as
    // rejected input.
    fun item(): VisitExpense? = runCatching {
        // An untouched amount on an unpaid expense only updates the note; otherwise it becomes paid.
        val changed = amount != original.paidMinor?.let { VisitExpense.amountText(it) }.orEmpty() || original.payment == "paid"
        if (changed) original.copy(amountMinor = VisitExpense.parseMinor(amount), payment = "paid", note = note.trim())
            .validated()
        else original.copy(note = note.trim()).validated()
    }.getOrNull()
}
