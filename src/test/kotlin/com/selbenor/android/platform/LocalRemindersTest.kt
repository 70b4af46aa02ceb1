/*
 * Reminder alarms follow the stored settings: the record and visit reminders are set for the
 * times asked for and a switched-off reminder loses its alarm; the removal-limit reminders exist
 * only while the timer runs; a delivered alarm posts its notification with the route to open,
 * and posts nothing without the notification permission.
 */
package com.selbenor.android.platform

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.selbenor.android.data.AppSettings
import com.selbenor.android.data.ReminderPreferences
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric gives each test a fresh Application, so the alarm and notification shadows and the
 * stored preferences start empty. The zh-rCN qualifier sets a Chinese locale, and the notification
 * title checked at the end is in Chinese.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "zh-rCN")
class LocalRemindersTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shadow only records what is scheduled and nothing fires, so the last test calls
     * LocalReminders.deliver itself.
     */
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val reminders = ReminderPreferences(context)

    /** Trigger times by alarm id (the PendingIntent's request code). */
    private fun scheduled() = alarms.scheduledAlarms.associate { shadowOf(it.operation).requestCode to it.triggerAtTime }

    /**
     * Epoch milliseconds of a local wall-clock time in the default zone, such as the visit day at
     * 09:30, for comparing with trigger times.
     */
    private fun at(day: LocalDate, hour: Int, minute: Int) =
        day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun rescheduleSetsRecordAndVisitAlarmsAndDropsSwitchedOffOnes() {
        // commit writes synchronously, unlike apply, so reschedule reads these values at once;
        // weekly false at 07:15 asks for a daily record reminder.
        reminders.preferences.edit().putBoolean("recordEnabled", true).putBoolean("weekly", false)
            .putInt("hour", 7).putInt("minute", 15).commit()
        val visit = LocalDate.now().plusDays(5)
        // Offsets are days before the visit. Five days ahead keeps all three in the future, so ids
        // 1, 2 and 3 hold 3 days before, 1 day before and the day itself.
        reminders.saveNextVisit(visit, 9, 30, setOf(3, 1, 0))
        LocalReminders.reschedule(context)
        val set = scheduled()
        assertEquals(setOf(1, 2, 3, 30), set.keys)
        assertEquals(at(visit.minusDays(3), 9, 30), set[1])
        assertEquals(at(visit.minusDays(1), 9, 30), set[2])
        assertEquals(at(visit, 9, 30), set[3])
        val record = Instant.ofEpochMilli(set.getValue(30)).atZone(ZoneId.systemDefault())
        assertEquals(7 to 15, record.hour to record.minute)
        // The next daily 07:15 falls today or tomorrow, so it lies between 1 ms and 24 hours from
        // now.
        assertTrue(set.getValue(30) - System.currentTimeMillis() in 1..86_400_000L)

        reminders.preferences.edit().putBoolean("recordEnabled", false).commit()
        // Only offset 0 stays, and its alarm keeps id 3, so the id follows the offset and not its
        // position in the set; ids 1, 2 and 30 are cancelled.
        reminders.saveNextVisit(visit, 9, 30, setOf(0))
        LocalReminders.reschedule(context)
        assertEquals(setOf(3), scheduled().keys)
    }

    @Test
    fun removalLimitAlarmsExistOnlyWhileTheTimerRuns() {
        val settings = AppSettings(context)
        settings.preferences.edit().putString("type", "aligner").commit()
        // Running the aligner timer is what makes reschedule add the removal-limit alarms.
        settings.setRunning(true)
        LocalReminders.reschedule(context)
        // Tomorrow's warning and alert always lie ahead; today's depend on the hour.
        assertTrue(scheduled().keys.containsAll(setOf(20, 21)))
        settings.setRunning(false)
        LocalReminders.reschedule(context)
        // After the timer stops, none of the removal-limit ids 10, 11, 13, 20 or 21 may remain.
        assertFalse(scheduled().keys.any { it in setOf(10, 11, 13, 20, 21) })
    }

    @Test
    fun deliverPostsTheNotificationOnlyWithPermission() {
        reminders.preferences.edit().putBoolean("recordEnabled", true).commit()
        LocalReminders.reschedule(context)
        // Only the record reminder is on and no visit is saved, so exactly one alarm exists; its
        // saved intent is the broadcast that delivery receives.
        val alarm = shadowOf(alarms.scheduledAlarms.single().operation).savedIntent
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LocalReminders.deliver(context, alarm)
        assertEquals(0, notifications.size())

        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LocalReminders.deliver(context, alarm)
        // The notification id equals the alarm id: 30 for the record reminder.
        val posted = notifications.getNotification(30)
        assertEquals("记录提醒", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("record", shadowOf(posted.contentIntent).savedIntent.getStringExtra("route"))
        // Delivering re-arms the repeating record reminder.
        assertEquals(1, alarms.scheduledAlarms.size)
        // Id 1, a visit alarm's id, has no notification, since only the record alarm was
        // delivered.
        assertNull(notifications.getNotification(1))
    }
}
