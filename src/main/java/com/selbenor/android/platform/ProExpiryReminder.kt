/*
 * Keeps one expiry reminder for the active account: update stores the account, its expiry and a
 * planned alert time in private preferences, and restore turns that stored state into a single
 * exact alarm. When the alarm's broadcast arrives, deliver re-checks the same state and posts the
 * notification through notify, then records the expiry under "notified/<account>" so it fires only
 * once per expiry. setEnabled, update and clear all end by rescheduling or cancelling, so the
 * preferences stay the single source the alarm is rebuilt from. The public methods that change
 * state are synchronized on the object, so they are serialized with the receiver's background
 * calls.
 */
package com.selbenor.android.platform

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.core.app.NotificationCompat

import com.selbenor.android.MainActivity
import com.selbenor.android.ui.L

import java.time.Instant

object ProExpiryReminder {
    /**
     * Broadcast action matched by ReminderReceiver to route the alarm to deliver.
     */
    const val action = "yaji.pro.expiry"
    private const val channel = "yaji-pro-expiry"
    private const val notificationId = 701
    private const val previewId = 702
    private const val day = 24L * 60 * 60 * 1000
    private const val fiveMinutes = 5L * 60 * 1000

    private fun preferences(context: Context) =
        context.getSharedPreferences("pro-expiry-reminder", Context.MODE_PRIVATE)

    fun enabled(context: Context, accountId: String): Boolean =
        preferences(context).getBoolean("enabled/$accountId", false)

    @Synchronized
    fun setEnabled(context: Context, accountId: String, enabled: Boolean) {
        preferences(context).edit().putBoolean("enabled/$accountId", enabled).apply()
        restore(context)
    }

    @Synchronized
    fun update(context: Context, accountId: String, expiresAt: Instant?) {
        val preferences = preferences(context)
        // A null expiry is stored as 0, which restore treats as already past, so no alarm is set.
        val expiryMillis = expiresAt?.toEpochMilli() ?: 0L
        // Unchanged account and expiry return early, leaving the alarm and any shown notification
        // alone.
        if (preferences.getString("activeAccount", null) == accountId &&
            preferences.getLong("expiry", 0) == expiryMillis) {
            return
        }
        val now = System.currentTimeMillis()
        // With expiry 3 days away the alert is planned one day before it; with 10 hours left, five
        // minutes before it; with 3 minutes left, the maxOf below moves it to one second from now.
        val minimumNotice = if (expiryMillis - now <= day) fiveMinutes else day
        val scheduledAt = if (expiryMillis > now) {
            maxOf(now + 1_000, expiryMillis - minimumNotice)
        } else {
            // Zero marks "nothing planned"; an expiry already passed makes restore and deliver
            // both return early.
            0L
        }
        preferences.edit()
            .putString("activeAccount", accountId)
            .putLong("expiry", expiryMillis)
            .putLong("planned", scheduledAt)
            .apply()
        // A changed account or expiry withdraws the old alert before rescheduling.
        context.getSystemService(NotificationManager::class.java).cancel(notificationId)
        restore(context)
    }

    @Synchronized
    fun clear(context: Context) {
        preferences(context).edit()
            .remove("activeAccount")
            .remove("expiry")
            .remove("planned")
            .apply()
        context.getSystemService(AlarmManager::class.java).cancel(pending(context))
        context.getSystemService(NotificationManager::class.java).cancel(notificationId)
    }

    @Synchronized
    fun restore(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val pendingIntent = pending(context)
        // Cancels first so every exit below leaves no stale alarm; the same PendingIntent from
        // pending matches the one set earlier.
        alarmManager.cancel(pendingIntent)
        val preferences = preferences(context)
        val accountId = preferences.getString("activeAccount", null) ?: return
        val expiry = preferences.getLong("expiry", 0)
        val now = System.currentTimeMillis()
        // A planned time already in the past is pulled forward to one second from now rather than
        // skipped.
        val scheduledAt = maxOf(preferences.getLong("planned", 0), now + 1_000)
        // Equal "notified" and stored expiry means this expiry was already reported; a new expiry
        // re-arms the reminder.
        if (scheduledAt >= expiry || !enabled(context, accountId) ||
            !LocalReminders.allowed(context) ||
            preferences.getLong("notified/$accountId", 0) == expiry) {
            return
        }
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            scheduledAt,
            pendingIntent,
        )
    }

    @Synchronized
    fun deliver(context: Context) {
        val preferences = preferences(context)
        val accountId = preferences.getString("activeAccount", null) ?: return
        val expiry = preferences.getLong("expiry", 0)
        val now = System.currentTimeMillis()
        // Guards against broadcasts that arrive before the planned time or after expiry, or when
        // the reminder was turned off meanwhile.
        if (now >= expiry || now < preferences.getLong("planned", 0) ||
            !enabled(context, accountId) ||
            preferences.getLong("notified/$accountId", 0) == expiry) {
            return
        }
        // Marked as notified only when posting succeeded, so a failed post can be retried on a
        // later restore.
        if (notify(context, isPreview = false)) {
            preferences.edit().putLong("notified/$accountId", expiry).apply()
        }
    }

    fun preview(context: Context): Boolean = notify(context, isPreview = true)

    private fun pending(context: Context): PendingIntent {
        // Fixed action and request code give one alarm slot that restore and clear can always
        // cancel.
        val intent = Intent(context, ReminderReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun notify(context: Context, isPreview: Boolean): Boolean {
        if (!LocalReminders.allowed(context)) return false
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Runs on every notify so the channel exists before it is read and used.
        createChannel(context)
        // A channel the user has silenced has importance IMPORTANCE_NONE, which is reported as a
        // failure.
        if (notificationManager.getNotificationChannel(channel)
                ?.importance == NotificationManager.IMPORTANCE_NONE) {
            return false
        }
        // Previews use their own id, so they never replace the real reminder and are not cleared
        // by update or clear.
        val id = if (isPreview) previewId else notificationId
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("route", "pro")
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return try {
            val title = L(
                if (
                    isPreview
                ) {
                    "测试通知 · 牙记 Pro 即将到期"
                } else {
                    "牙记 Pro 即将到期"
                },
            )
            val body = L("你的 Pro 不会自动续费。如需继续使用，可前往牙记 Pro 手动续费。")
            notificationManager.notify(
                id,
                NotificationCompat.Builder(context, channel)
                    .setSmallIcon(com.selbenor.android.R.drawable.ic_records)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build(),
            )
            true
        } catch (error: SecurityException) {
            false
        }
    }

    private fun createChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                channel,
                L("Pro 到期提醒"),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }
}
