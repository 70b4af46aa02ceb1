/*
 * Robolectric tests of the treatment setup that the home editors and the plan editor save through
 * AppSettings, and of what the home screen computes from it: the current aligner, its day and the
 * remaining days.
 */
package com.selbenor.android.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selbenor.android.domain.AlignerPhase
import com.selbenor.android.domain.AlignerPlan
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TreatmentSetupTest {
    private val settings = AppSettings(ApplicationProvider.getApplicationContext<Application>())
    private val today = LocalDate.of(2025, 3, 10)

    private fun alignerPlan() {
        settings.setString("type", "aligner")
        settings.saveAlignerPlan(AlignerPlan(total = 20, number = 3, singleDays = 10, started = today.minusDays(3)), today)
    }

    @Test
    fun savedPlanGivesCurrentAlignerDayAndRemainingDays() {
        alignerPlan()
        val reread = AppSettings(ApplicationProvider.getApplicationContext<Application>())
        assertEquals(3, reread.number)
        assertEquals(4L, reread.alignerPlan.currentDay(today))
        // 17 aligners of 10 days still to come, plus 6 days left on the current one.
        assertEquals(176L, reread.goalRemaining(today))
    }

    @Test
    fun invalidPlanOrFutureStartIsRefusedAndNothingChanges() {
        alignerPlan()
        assertTrue(runCatching { settings.saveAlignerPlan(AlignerPlan(total = 20, number = 5, started = today.plusDays(1)), today) }.isFailure)
        assertTrue(runCatching { settings.saveAlignerPlan(AlignerPlan(total = 20, number = 5, wearHours = 30, started = today), today) }.isFailure)
        assertTrue(runCatching { settings.saveTreatmentStart(today.plusDays(1), today) }.isFailure)
        assertEquals(3, settings.number)
        assertEquals("", settings.preferences.getString("treatmentStarted", ""))
    }

    @Test
    fun alignerChangeAdvancesOnceAndRefusesAStalePrompt() {
        alignerPlan()
        assertTrue(settings.confirmAlignerChange(3, AlignerPhase.SINGLE, today))
        assertEquals(4, settings.number)
        assertEquals(1L, settings.alignerPlan.currentDay(today))
        // The same prompt confirmed twice finds the plan already moved on.
        assertFalse(settings.confirmAlignerChange(3, AlignerPhase.SINGLE, today))
        assertEquals(4, settings.number)
    }

    @Test
    fun manualGoalIsCountedAndABlankDateClearsIt() {
        settings.saveGoal("manual", today.plusDays(30).toString())
        assertEquals(30L, settings.goalRemaining(today))
        assertTrue(runCatching { settings.saveGoal("later", "") }.isFailure)
        settings.saveGoal("manual", "")
        assertEquals(null, settings.goalRemaining(today))
    }
}
