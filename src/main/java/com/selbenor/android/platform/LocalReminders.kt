/*
 * Turns the stored reminder settings into alarms and the alarms into notifications. reschedule
 * cancels every reminder alarm and sets one per plan that still lies in the future: the record
 * reminder, the visit reminders of the upcoming visit, the aligner change reminder and, while the
 * removal timer runs, the removal-limit and countdown reminders. Each alarm broadcasts
 * "yaji.reminder.<id>" to ReminderReceiver, which hands it to deliver; deliver posts the
 * notification under the plan's id and reschedules, so a repeating record reminder moves on to
 * its next time. Titles travel untranslated and go through L() when posted.
 */
package com.selbenor.android.platform

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.selbenor.android.data.AppSettings
import com.selbenor.android.data.ReminderPreferences
import com.selbenor.android.domain.appointmentReminderPlans
import com.selbenor.android.domain.localRecordDay
import com.selbenor.android.domain.nextRecordReminder
import com.selbenor.android.domain.timerReminderPlans
import com.selbenor.android.ui.L

import java.time.LocalDate

object LocalReminders {
    private const val channel = "yaji-reminders"
    private const val receiver = "com.selbenor.android.platform.ReminderReceiver"
    private const val recordId = 30
    private const val countdownId = 13
    // Visit 1..3, removal limit 10/11/20/21, aligner change 12, countdown 13, record 30.
    private val ids = listOf(1, 2, 3, 10, 11, 12, 13, 20, 21, recordId)
    private val timerIds = setOf(10, 11, 13, 20, 21)

    private data class Plan(val id: Int, val at: Long, val title: String, val route: String, val appointmentId: String? = null)

    /** Notifications need the app-wide switch and, from Android 13, the runtime permission. */
    fun allowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED)

    @Synchronized
    fun reschedule(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        ids.forEach { alarmManager.cancel(pending(context, it, null)) }
        plans(context, System.currentTimeMillis()).forEach { plan ->
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, plan.at, pending(context, plan.id, plan))
        }
    }

    fun deliver(context: Context, intent: Intent) {
        val id = intent.getIntExtra("id", -1)
        val title = intent.getStringExtra("title")
        if (id >= 0 && title != null && allowed(context)) {
            notify(context, id, title, intent.getStringExtra("route") ?: "timer", intent.getStringExtra("appointmentId"))
        }
        reschedule(context)
    }

    private fun plans(context: Context, now: Long): List<Plan> {
        val reminders = ReminderPreferences(context)
        val settings = AppSettings(context)
        val result = ArrayList<Plan>()
        if (reminders.recordEnabled) {
            val at = nextRecordReminder(reminders.hour, reminders.minute, reminders.weekly, reminders.weekday, now)
            result += Plan(recordId, at, "记录提醒", "record")
        }
        reminders.appointments().firstOrNull { it.status == "upcoming" && !it.expenseOnly }?.let { visit ->
            runCatching { LocalDate.parse(visit.date) }.getOrNull()?.let { date ->
                appointmentReminderPlans(date, reminders.visitHour, reminders.visitMinute, reminders.visitDays, now)
                    .forEach { result += Plan(it.id, it.at, it.title, "appointments", visit.id) }
            }
        }
        if (settings.aligner) {
            settings.alignerPlan.changeReminder(now, reminders.hour, reminders.minute)
                ?.let { result += Plan(it.id, it.at, it.title, "timer") }
            if (settings.running) {
                val removed = settings.removedMillis(localRecordDay(now), now)
                timerReminderPlans(now, removed, settings.removalLimitHours * 3_600_000L,
                    settings.advanceEnabled, settings.dueEnabled, settings.advanceMinutes)
                    .forEach { result += Plan(it.id, it.at, it.title, "timer") }
                if (settings.countdown && settings.countdownDeadline > now) {
                    result += Plan(countdownId, settings.countdownDeadline, "戴回牙套", "timer")
                }
            }
        }
        return result
    }

    private fun pending(context: Context, id: Int, plan: Plan?): PendingIntent {
        // The action and request code identify the alarm, so cancel matches it without extras.
        val intent = Intent("yaji.reminder.$id").setClassName(context, receiver)
        plan?.let {
            intent.putExtra("id", it.id).putExtra("title", it.title).putExtra("route", it.route)
                .putExtra("appointmentId", it.appointmentId)
        }
        return PendingIntent.getBroadcast(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun notify(context: Context, id: Int, title: String, route: String, appointmentId: String?) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(channel, L("提醒"), NotificationManager.IMPORTANCE_DEFAULT))
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(com.selbenor.android.R.drawable.ic_records)
            .setContentTitle(L(title))
            .setAutoCancel(true)
            // The removal-timer reminders follow the "提醒声音" switch.
            .setSilent(id in timerIds && !AppSettings(context).timerSound)
        // The launcher activity is MainActivity; AppRoute reads these extras there.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("route", route).putExtra("appointmentId", appointmentId)
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        try {
            manager.notify(id, builder.build())
        } catch (_: SecurityException) {
        }
    }
}
