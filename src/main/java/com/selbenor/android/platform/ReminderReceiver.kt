/*
 * Receives reminder broadcasts and hands each to the right scheduler on a background coroutine:
 * the Pro expiry action goes to ProExpiryReminder.deliver, actions starting with "yaji.reminder."
 * go to LocalReminders.deliver, and any other broadcast reschedules both kinds of reminder.
 */
package com.selbenor.android.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.selbenor.android.YaJiApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive past onReceive until finish is called in the finally
        // block.
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                (context.applicationContext as YaJiApplication).backup.recover()
                when {
                    intent.action == ProExpiryReminder.action ->
                        ProExpiryReminder.deliver(context)
                    intent.action?.startsWith("yaji.reminder.") == true ->
                        LocalReminders.deliver(context, intent)
                    else -> {
                        LocalReminders.reschedule(context)
                        ProExpiryReminder.restore(context)
                    }
                }
            } catch (error: Exception) {
                // A failure is only logged, so the broadcast still finishes.
                Log.w("YajiReminders", "Reminder scheduling failed", error)
            } finally {
                result.finish()
            }
        }
    }
}
