/*
 * One expense category: a preset or "custom:" id and the title shown for it.
 */
package com.selbenor.android.data

data class ExpenseCategory(val id: String, val title: String)
