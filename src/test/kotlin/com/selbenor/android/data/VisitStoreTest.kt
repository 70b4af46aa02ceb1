/*
 * Visits as the appointment manager and its editor store them: add, edit and delete in
 * ReminderPreferences, the next visit saved with a visit, and a bad amount refused.
 */
package com.selbenor.android.data

import android.app.Application
import java.time.LocalDate
import java.util.UUID
import org.junit.Assert.assertEquals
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
class VisitStoreTest {
    /**
     * The final isEmpty() checks rely on each Robolectric test starting with empty storage in a
     * fresh Application.
     */
    private val store = ReminderPreferences(RuntimeEnvironment.getApplication())
    /**
     * The real current date is used here, and every date is built relative to it, so the past and
     * future checks hold whenever the test runs.
     */
    private val today = LocalDate.now()

    // The record AppointmentManager's create() opens in the editor.
    private fun newVisit(expenseOnly: Boolean = false) = Appointment(
        UUID.randomUUID().toString(), today.toString(), true,
        createdAt = 1L, status = "past", updatedAt = 1L, contentLanguage = "zh-Hans", expenseOnly = expenseOnly
    )

    @Test
    fun visitIsAddedEditedAndDeleted() {
        // The visit's status is "past", so saving it never meets the one-upcoming-visit rule.
        val visit = newVisit()
        store.save(visit)
        // "120.5" is stored in minor units with two decimal places: 120.5 × 100 = 12050.
        store.save(visit.withExpenses(ExpenseEditing.basic("120.5", visit.expenses)!!))
        assertEquals(12050L, store.appointments().single().expenseTotal)
        // Items picked in the editor start at amount 0 and take the typed amount.
        val picked = listOf(VisitExpense(categoryID = "scan", amountMinor = 0L), VisitExpense(categoryID = "custom:wax", customTitle = "Wax", amountMinor = 0L))
        // Each typed amount replaces the item's 0: "300" becomes 30000, and "20,5" becomes 2050,
        // because a comma is taken as the decimal sign; together they make 32050, which reads back
        // as "320.5".
        store.save(visit.withExpenses(picked.zip(listOf("300", "20,5")) { item, amount -> ExpenseDraft(item, amount).item()!! }))
        val stored = store.appointments().single()
        assertEquals("320.5", stored.amount)
        assertEquals(listOf(30_000L, 2_050L), stored.expenses.map { it.paidMinor })
        store.deleteAppointment(visit.id)
        assertTrue(store.appointments().isEmpty())
    }

    @Test
    fun nextVisitIsPlannedOnceAndNeverFromAnExpense() {
        val visit = newVisit()
        // Saving the same visit twice with two different next dates leaves one upcoming record,
        // and the second date replaces the first.
        store.saveWithNextVisit(visit, today.plusDays(7))
        store.saveWithNextVisit(visit, today.plusDays(14))
        val upcoming = store.appointments().filter { it.status == "upcoming" }
        assertEquals(listOf(today.plusDays(14).toString()), upcoming.map { it.date })
        // An upcoming visit saved directly while one already exists is refused with this message.
        val second = newVisit().copy(status = "upcoming", date = today.plusDays(3).toString())
        assertEquals("本机已有下次预约", assertThrows(IllegalArgumentException::class.java) { store.save(second) }.message)
        // A visit that only holds expenses cannot plan a next visit, and a next date before today
        // is refused as well.
        assertThrows(IllegalArgumentException::class.java) { store.saveWithNextVisit(newVisit(expenseOnly = true), today.plusDays(7)) }
        assertThrows(IllegalArgumentException::class.java) { store.saveWithNextVisit(newVisit(), today.minusDays(1)) }
    }

    @Test
    fun badAmountIsRefused() {
        // A number with two decimal points does not parse, so no expense is made.
        assertNull(ExpenseEditing.basic("1.2.3", emptyList()))
        // Three decimal places cannot fit two-digit minor units, so item() returns null.
        assertNull(ExpenseDraft(VisitExpense(categoryID = "scan", amountMinor = 0L), "12.345").item())
        // save itself checks the amount string as well, so the bad amount is refused here too.
        assertThrows(IllegalArgumentException::class.java) { store.save(newVisit().copy(amount = "12.345")) }
        // The refused save stored nothing.
        assertTrue(store.appointments().isEmpty())
    }
}
