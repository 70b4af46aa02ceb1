/*
 * Jobs of the home screen and what runs beside it, each from MainActivity: treatment setup shown on
 * home, the removal timer with its correction, reminders and their delivery, the Pro expiry
 * reminder and the home-screen widget.
 */
package com.selbenor.android.jobs

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selbenor.android.AppRun
import com.selbenor.android.R
import com.selbenor.android.data.AppSettings
import com.selbenor.android.platform.YaJiWidget
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Chinese locale matches the labels; tests that need more rows on screen override it with a
 * taller height.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
class HomeJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val run = AppRun(rule)
    /**
     * These are lazy because run.app exists only once the AppRun rule has run.
     */
    private val settings by lazy { AppSettings(run.app) }
    private val alarms by lazy { shadowOf(run.app.getSystemService(AlarmManager::class.java)) }
    private val notifications by lazy { shadowOf(run.app.getSystemService(NotificationManager::class.java)) }

    /**
     * countdown = null leaves the countdown mode as it was stored; notifications are allowed so
     * reminders can post.
     */
    private fun aligner(countdown: Boolean? = false) {
        settings.setString("type", "aligner")
        countdown?.let { settings.setCountdownMode(it) }
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The last node with the text is usually the copy in the topmost dialog; invoking OnClick as a
     * semantics action does not need a touchable spot on screen.
     */
    private fun click(text: String) =
        rule.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The last scrollable container is scrolled until a node with the text is in view.
     */
    private fun scrollTo(text: String) =
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))

    /** The last text field shown: the one of the topmost dialog. */
    private fun field() = rule.onAllNodes(hasSetTextAction()).onLast()

    /** Types into the number dialog that a plan row's value button opens. */
    private fun typeNumber(button: String, value: String) {
        click(button)
        field().performTextReplacement(value)
        click("确认")
    }

    /** Waits until a background job (receiver, widget refresh) reaches its result. */
    private fun await(done: () -> Boolean) {
        // The loop polls for up to 30 s, idling the main looper on each round so that posted work
        // runs; the short sleep lets background threads move on.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Config(qualifiers = "zh-rCN-h960dp")
    @Test fun treatmentSetupIsSavedAndShownOnHome() {
        run.start(route = "settings")
        run.waitForText("完成")
        scrollTo("牙套类型")
        // The type is switched from fixed braces to aligners, which opens the aligner plan.
        click("固定牙套")
        click("隐形牙套")
        click("修改计划")
        // Each value button is found by its current label: "0 副" is set to 20, "第 1 副" to 3 and
        // "14 天" to 10.
        typeNumber("0 副", "20")
        typeNumber("第 1 副", "3")
        typeNumber("14 天", "10")
        // A day outside the aligner's days keeps the number dialog's confirm disabled.
        click("第 1 天")
        // With 10 days per aligner, day 11 is out of range, so confirm stays disabled; 4 is within
        // range and is accepted.
        field().performTextReplacement("11")
        rule.onAllNodesWithText("确认").onLast().assertIsNotEnabled()
        field().performTextReplacement("4")
        click("确认")
        click("完成")
        // Closing the dialog saves the plan: aligner 3, now on day 4.
        assertEquals(3, settings.number)
        assertEquals(4L, settings.alignerPlan.currentDay(LocalDate.now()))
        click("完成")
        // Count-up mode shows the day counters that the next checks read.
        click("正计时")
        scrollTo("第 3 副")
        rule.onNodeWithText("第 4 天").assertExists()
        // With 10 days per aligner and today on day 4, 10 − 4 = 6 days are left.
        rule.onNodeWithText("6 天").assertExists()
        // The goal's remaining days are taken from settings itself, so the check holds for any
        // current date.
        rule.onNodeWithText("${settings.goalRemaining(LocalDate.now())} 天").assertExists()
    }

    @Config(qualifiers = "zh-rCN-h960dp")
    @Test fun removalTimerStartsStopsAndTakesACorrection() {
        aligner(countdown = null)
        // A limit of 0 means any removal time counts as over, which the final check relies on.
        settings.setRemovalLimit(0)
        run.start()
        run.waitForText("倒计时")
        click("倒计时")
        assertTrue(settings.countdown)
        rule.onNodeWithContentDescription("开始摘下计时").performClick()
        assertTrue(settings.running)
        rule.onNodeWithContentDescription("结束摘下计时").performClick()
        assertFalse(settings.running)
        click("记录修正")
        // The first field is set to 0 and the last to 1; the saved total of 60 000 ms shows that
        // the 1 counts as one minute.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("0")
        field().performTextReplacement("1")
        click("保存修正")
        assertEquals(60_000L, settings.removalTotal(LocalDate.now(), System.currentTimeMillis()))
        run.waitForText("今日累计摘下 00:01:00")
        rule.onNodeWithText("今日已超时").assertExists()
    }

    @Test fun reminderSettingsScheduleAlarmsAndADeliveredAlarmNotifies() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        run.start(route = "settings")
        run.waitForText("完成")
        scrollTo("记录提醒")
        // This selects the switch whose parent also holds the "记录提醒" label, which is the switch in
        // that row.
        rule.onNode(isToggleable() and hasParent(hasAnyChild(hasText("记录提醒")))).performClick()
        // Turning the switch on schedules one alarm with request code 30; send() delivers it as
        // AlarmManager would.
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == 30 }
        alarm.operation!!.send()
        // The notice is posted under id 30, the same number as the alarm's request code.
        await { notifications.getNotification(30) != null }
        val posted = notifications.getNotification(30)
        assertEquals("记录提醒", posted.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun proExpiryReminderIsPlannedAndOpensThePro() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = run.start(route = "settings")
        // Pro is granted after start, and the order screen then offers the expiry reminder.
        run.grantPro()
        scrollTo("我的订单")
        click("我的订单")
        run.waitForText("到期前提醒我")
        rule.onNode(isToggleable() and hasParent(hasAnyChild(hasText("到期前提醒我")))).performClick()
        // The expiry alarm is found by its intent action, not by its request code.
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "yaji.pro.expiry" }
        val expiry = run.app.billing.state.value.entitlement!!.expiresAt!!.toEpochMilli()
        // The alarm is planned one day (86 400 000 ms) before the entitlement expires.
        assertEquals(expiry - 86_400_000L, alarm.triggerAtTime)
        // Delivered early, the alarm posts nothing; once its time has come (the plan moved to now),
        // it posts the notice, which opens the Pro screen.
        alarm.operation!!.send()
        // Idling the main looper and sleeping 500 ms give the receiver time to run; it still posts
        // nothing, because the alarm came before its planned time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(500)
        assertEquals(null, notifications.getNotification(701))
        // The stored planned time is moved to now, so the next delivery counts as due.
        run.app.getSharedPreferences("pro-expiry-reminder", 0).edit().putLong("planned", System.currentTimeMillis()).commit()
        alarm.operation!!.send()
        await { notifications.getNotification(701) != null }
        val open = shadowOf(notifications.getNotification(701).contentIntent).savedIntent
        // The first activity is closed, and a new one is launched with the notification's own
        // intent to check where it leads.
        scenario.close()
        androidx.test.core.app.ActivityScenario.launch<com.selbenor.android.MainActivity>(open)
        run.waitForText("Free 与 Pro")
    }

    @Test fun widgetShowsTodayTogglesTheTimerAndOpensTheApp() {
        aligner()
        run.start()
        val widgets = shadowOf(AppWidgetManager.getInstance(run.app))
        // The shadow creates a widget instance and renders its layout, so the test can read and
        // click its views.
        val id = widgets.createWidget(YaJiWidget::class.java, R.layout.yaji_widget)
        // The view is looked up again on each call, because every widget refresh replaces the
        // rendered views.
        val text = { view: Int -> widgets.getViewFor(id).findViewById<TextView>(view).text.toString() }
        // This waits for the first refresh, which has run once the action button shows its label.
        await { text(R.id.widget_action) == "摘下牙套" }
        assertEquals("今日摘下时间", text(R.id.widget_title))
        assertEquals("剩余 02:00:00", text(R.id.widget_status))
        // Clicking the action button starts the removal timer, and the refreshed label flips to
        // "戴回牙套".
        widgets.getViewFor(id).findViewById<TextView>(R.id.widget_action).performClick()
        await { text(R.id.widget_action) == "戴回牙套" }
        assertTrue(settings.running)
        widgets.getViewFor(id).performClick()
        // Tapping the widget body starts an activity whose "route" extra is "timer".
        assertEquals("timer", shadowOf(run.app).nextStartedActivity.getStringExtra("route"))
    }
}
