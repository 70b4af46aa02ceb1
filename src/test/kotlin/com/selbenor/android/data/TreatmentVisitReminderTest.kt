/*
 * Robolectric test of the next-visit reminder settings that NextVisitEditor saves through
 * ReminderPreferences.
 */
package com.selbenor.android.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TreatmentVisitReminderTest {
    /**
     * Robolectric supplies a plain Application as context, so ReminderPreferences reads and writes
     * the test's own storage.
     */
    private val reminders = ReminderPreferences(ApplicationProvider.getApplicationContext<Application>())
    /**
     * A fixed reference date is passed to every saveNextVisit call, so accepting a future date and
     * refusing a past one does not depend on the real clock.
     */
    private val today = LocalDate.of(2025, 3, 10)

    @Test
    fun nextVisitIsSavedWithItsReminderTimeAndAPastDateIsRefused() {
        // The visit is five days after the reference date, at 9:30, with the day set {3, 0};
        // visitDays is a Set, so the order of these elements does not matter when it is compared.
        reminders.saveNextVisit(today.plusDays(5), 9, 30, setOf(3, 0), today)
        val upcoming = reminders.appointments().single { it.status == "upcoming" }
        assertEquals(today.plusDays(5).toString(), upcoming.date)
        assertEquals(setOf(3, 0), reminders.visitDays)
        assertEquals(9, reminders.visitHour)
        // runCatching turns the thrown refusal into a failure result, so the test can go on to
        // check what is left in storage.
        assertTrue(runCatching { reminders.saveNextVisit(today.minusDays(1), 9, 30, setOf(1), today) }.isFailure)
        // The refused call left the earlier upcoming visit in place, and single() also proves it
        // added no second upcoming record.
        assertEquals(today.plusDays(5).toString(), reminders.appointments().single { it.status == "upcoming" }.date)
    }
}
