/*
 * Pairs an appointment with one expense; the id concatenates both ids.
 */
package com.selbenor.android.ui

import com.selbenor.android.data.Appointment
import com.selbenor.android.data.VisitExpense

internal data class ExpenseEntry(
    val visit: Appointment,
    val item: VisitExpense
) {
    val id: String
        get() = visit.id + item.id
}
