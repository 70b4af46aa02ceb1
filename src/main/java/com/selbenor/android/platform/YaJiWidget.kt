/*
 * Drives a home-screen widget that shows either a daily removal countdown or a summary of recorded
 * days, and whose button either opens the app or toggles the timer. refresh reads records and
 * settings on an IO coroutine and builds one RemoteViews per placed widget. In timer mode the
 * button broadcasts the custom action back to this provider. onReceive applies the requested
 * running state, reschedules reminders and then calls refresh. Both paths call
 * app.backup.recover() before they read any state.
 */
package com.selbenor.android.platform

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.selbenor.android.MainActivity
import com.selbenor.android.R
import com.selbenor.android.YaJiApplication
import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.localRecordDay
import com.selbenor.android.ui.AppLanguage
import com.selbenor.android.ui.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class YaJiWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) = refresh(context)

    /**
     * Only the custom timer action is handled here; every other broadcast goes to the base class,
     * which dispatches standard widget updates to onUpdate.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) {
            super.onReceive(context, intent)
            return
        }
        // goAsync keeps the broadcast alive while the coroutine runs, so finish must be reached on
        // every path, which is why it sits in finally.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val app = context.applicationContext as YaJiApplication
                app.backup.recover()
                val settings = AppSettings(context)
                // The revision is the one embedded in the button's intent when the widget was
                // drawn, or -1 when that extra is absent.
                if (settings.aligner) settings.setRunning(
                    intent.getBooleanExtra(EXTRA_RUNNING, false),
                    expectedRevision = intent.getLongExtra(EXTRA_REVISION, -1L),
                )
                LocalReminders.reschedule(context)
            } catch (problem: Exception) {
                Log.w("YajiWidget", "Timer action failed", problem)
            } finally {
                // Redrawing in finally means the widget also reflects the stored state after a
                // failed toggle.
                refresh(context)
                pending.finish()
            }
        }
    }

    companion object {
        private const val EXTRA_RUNNING = "running"
        private const val EXTRA_REVISION = "revision"

        fun refresh(context: Context) {
            val app = context.applicationContext as YaJiApplication
            val manager = AppWidgetManager.getInstance(context)
            // The IDs are read before the coroutine starts, so when no widget is placed the
            // repository is never queried.
            val widgetIds = manager.getAppWidgetIds(ComponentName(context, YaJiWidget::class.java))
            if (widgetIds.isEmpty()) return
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    app.backup.recover()
                    val records = app.repository.all().filterNot { it.record.isDraft }
                    val settings = AppSettings(context)
                    settings.normalizeTimer()
                    AppLanguage.initialize(context)
                    val now = System.currentTimeMillis()
                    val day = localRecordDay(now)
                    // Because this is a set, several records on one day count once, and its size
                    // is the number of distinct days.
                    val recordDays = records.map { localRecordDay(it.record.createdAt) }.toSet()
                    widgetIds.forEach { widgetId ->
                        val views = RemoteViews(context.packageName, R.layout.yaji_widget)
                        views.setTextViewText(R.id.widget_title, if (settings.aligner) L("今日摘下时间") else L("今日记录"))
                        val removed = settings.removedMillis(day, now)
                        // With a 2-hour limit (7,200,000 ms) and 7,500,000 ms removed, remaining
                        // is -300,000 and the over-time text is shown. At exactly 0 the text shows
                        // 00:00:00.
                        val remaining = settings.removalLimitHours * 3_600_000L - removed
                        val status = if (settings.aligner) {
                            // With 5,025,000 ms remaining, this gives 1 hour, 83 % 60 = 23 minutes
                            // and 5,025 % 60 = 45 seconds, so the display reads 01:23:45.
                            if (remaining < 0L) L("今日已超时")
                            else (L("剩余") + " %02d:%02d:%02d").format(
                                remaining / 3_600_000L,
                                (remaining / 60_000L) % 60,
                                (remaining / 1_000L) % 60,
                            )
                        } else {
                            (if (day in recordDays) L("已记录") else L("未记录")) +
                                " · ${L("记录天数")} ${recordDays.size}"
                        }
                        views.setTextViewText(R.id.widget_status, status)
                        views.setViewVisibility(
                            R.id.widget_clock,
                            if (settings.aligner && settings.running && remaining > 0L) {
                                android.view.View.VISIBLE
                            } else {
                                android.view.View.GONE
                            },
                        )
                        // In countdown mode the chronometer counts toward a base set remaining ms
                        // ahead of elapsed realtime. Clamping at zero keeps the base from falling
                        // in the past, and the clock ticks only while the timer runs with time
                        // left.
                        views.setChronometer(
                            R.id.widget_clock,
                            android.os.SystemClock.elapsedRealtime() + remaining.coerceAtLeast(0L),
                            "%s",
                            settings.running && remaining > 0L,
                        )
                        views.setChronometerCountDown(R.id.widget_clock, true)
                        views.setTextViewText(
                            R.id.widget_action,
                            L(if (!settings.aligner) "新建记录" else if (settings.running) "戴回牙套" else "摘下牙套"),
                        )
                        // Using the widget ID as request code keeps each widget's PendingIntent
                        // separate, and FLAG_UPDATE_CURRENT replaces the route extra on redraw.
                        val open = PendingIntent.getActivity(
                            context,
                            widgetId,
                            Intent(context, MainActivity::class.java)
                                .putExtra("route", if (settings.aligner) "timer" else "record"),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )
                        views.setOnClickPendingIntent(R.id.widget_root, open)
                        // Extras do not count when Android compares intents, so the data URI
                        // carries the widget, the revision and the target state. This gives each
                        // combination its own PendingIntent rather than one shared, overwritten
                        // one.
                        val action = if (settings.aligner) {
                            PendingIntent.getBroadcast(
                                context,
                                widgetId,
                                Intent(context, YaJiWidget::class.java)
                                    .setAction(ACTION)
                                    .setData(Uri.parse("yaji://timer/$widgetId/${settings.timerRevision}/${!settings.running}"))
                                    .putExtra(EXTRA_RUNNING, !settings.running)
                                    .putExtra(EXTRA_REVISION, settings.timerRevision),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                        } else open
                        views.setOnClickPendingIntent(R.id.widget_action, action)
                        manager.updateAppWidget(widgetId, views)
                    }
                } catch (problem: Exception) {
                    Log.w("YajiWidget", "Widget refresh failed", problem)
                }
            }
        }

        /**
         * This action string is what onReceive checks for and what the toggle broadcast carries.
         */
        private const val ACTION = "com.selbenor.android.TIMER_STATE"
    }
}
