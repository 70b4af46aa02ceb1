/*
 * Expense categories in ExpenseCatalog as the editor's picker uses them, and the totals by category
 * and range that the statistics screen builds from VisitExpense and ExpenseRange.
 */
package com.selbenor.android.data

import android.app.Application
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExpenseCategoryStoreTest {
    /**
     * Robolectric gives each test a fresh application, and the catalog is built on it.
     */
    private val catalog = ExpenseCatalog(RuntimeEnvironment.getApplication())

    @Test
    fun customCategoryIsAddedColouredAndDeleted() {
        // The ID is built from a padded name, while the title is stored as given.
        val wax = ExpenseCategory(ExpenseCategories.customID(" Wax "), "Wax")
        catalog.add(wax)
        assertTrue(wax in catalog.available(emptyList()))
        val colour = catalog.colors(listOf(wax.id))[wax.id]
        // The colour of a custom category does not depend on which other IDs are passed with it,
        // and it is none of the reserved colours.
        assertEquals(colour, catalog.colors(listOf("scan", wax.id))[wax.id])
        assertFalse(colour in ExpenseCategories.reserved.values)
        catalog.delete(wax)
        assertFalse(catalog.available(emptyList()).any { it.id == wax.id })
        // A deleted category that visit history still uses stays hidden.
        assertFalse(catalog.available(listOf(VisitExpense(categoryID = wax.id, customTitle = "Wax"))).any { it.id == wax.id })
        // A blank name is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { catalog.add(ExpenseCategory(ExpenseCategories.customID(" "), " ")) }
    }

    @Test
    fun totalsByCategoryAndRange() {
        val today = LocalDate.of(2025, 8, 20)
        val items = listOf(
            today to VisitExpense(categoryID = "scan", amountMinor = 30_000L),
            today.minusMonths(1) to VisitExpense(categoryID = "scan", amountMinor = 20_000L),
            today.minusMonths(7) to VisitExpense(categoryID = "retainer", amountMinor = 90_000L),
            today to VisitExpense(categoryID = "adjustment", payment = "unrecorded"),
        )
        // Keeps the items whose date falls in the range (today, from and to are passed through)
        // and then sums the amounts per category.
        fun totals(range: ExpenseRange, from: LocalDate = today, to: LocalDate = today) =
            items.filter { range.contains(it.first, today, from, to) }.groupBy { it.second.categoryID }
                .mapValues { (_, list) -> VisitExpense.total(list.map { it.second }) }
        // MONTH keeps only today's two items. The adjustment has no recorded amount, so its total
        // is null, not 0.
        assertEquals(mapOf("scan" to 30_000L, "adjustment" to null), totals(ExpenseRange.MONTH))
        // 30_000 from today plus 20_000 from a month ago gives 50_000. The seven-month-old
        // retainer falls outside the range.
        assertEquals(50_000L, totals(ExpenseRange.SIX_MONTHS)["scan"])
        assertEquals(90_000L, totals(ExpenseRange.ALL)["retainer"])
        // The bounds are passed in reverse order, from six months back to a year back, and still
        // select only the retainer seven months back, so CUSTOM accepts its bounds in either
        // order.
        assertEquals(setOf("retainer"), totals(ExpenseRange.CUSTOM, today.minusMonths(6), today.minusYears(1)).keys)
        assertNull(VisitExpense.total(emptyList()))
    }
}
