/*
 * Robolectric tests of the removal timer as the home dial and the correction sheet drive it
 * through AppSettings: start and stop, today's total and over-limit status, stale toggles and
 * stored corrections.
 */
package com.selbenor.android.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selbenor.android.domain.RemovalStatus
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemovalTimerTest {
    private val settings = AppSettings(ApplicationProvider.getApplicationContext<Application>())
    private val zone = ZoneOffset.UTC
    private val today = LocalDate.of(2025, 3, 10)
    /**
     * 08:00 UTC on the test day, in epoch milliseconds.
     */
    private val morning = today.atTime(8, 0).toInstant(zone).toEpochMilli()
    private val hour = 3_600_000L

    @Test
    fun startAndStopStoreTodaysTotalAndItsOverLimitStatus() {
        assertTrue(settings.setRunning(true, morning, zone))
        // While running, the total counts from the start to the query time: one hour.
        assertEquals(hour, settings.removedMillis(today, morning + hour, zone))
        assertTrue(settings.setRunning(false, morning + 3 * hour, zone))
        // Stopped after 3 hours, the total stays 3 hours when queried at 5 hours.
        val removed = settings.removedMillis(today, morning + 5 * hour, zone)
        assertEquals(3 * hour, removed)
        // The default plan wears 22 hours, so 3 hours out is over the 2-hour limit.
        assertTrue(RemovalStatus(removed, settings.wearHours).overLimit)
        // A 20-hour plan allows 4 hours out, so 3 hours is within the limit.
        assertFalse(RemovalStatus(removed, 20).overLimit)
    }

    @Test
    fun aToggleWithAnOldRevisionChangesNothing() {
        val revision = settings.timerRevision
        assertTrue(settings.setRunning(true, morning, zone, revision))
        // The first toggle used up this revision, so a second toggle with it returns false and
        // leaves the timer running.
        assertFalse(settings.setRunning(false, morning + hour, zone, revision))
        assertTrue(settings.running)
    }

    @Test
    fun correctionReplacesTodaysTotalAndStopsTheTimer() {
        settings.setRunning(true, morning, zone)
        // The correction is given in seconds: 1_800.0 s is read back as 1_800_000 ms.
        settings.correctRemovalTotal(today, 1_800.0, morning + hour, zone)
        assertFalse(settings.running)
        assertEquals(1_800_000L, settings.removalTotal(today, morning + 2 * hour, zone))
        settings.deleteRemovalTotal(today, morning + 2 * hour, zone)
        assertEquals(null, settings.removalTotal(today, morning + 2 * hour, zone))
        // Deleting the next day's total fails.
        assertTrue(runCatching { settings.deleteRemovalTotal(today.plusDays(1), morning, zone) }.isFailure)
    }
}
