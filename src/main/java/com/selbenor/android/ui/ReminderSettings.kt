/*
 * Builds the reminder section of the settings screen and writes each choice straight into shared
 * preferences. rememberReminders watches those preferences and hands back a new
 * ReminderPreferences whenever a key changes, so the screen redraws from the stored values rather
 * than from local state. Every edit that can affect scheduling then calls
 * LocalReminders.reschedule. The refresh helper also asks for notification permission when it is
 * missing. A lifecycle observer and the permission launcher keep the allowed label current after
 * the user comes back from the system dialog or settings.
 */
package com.selbenor.android.ui

import android.Manifest
import android.app.TimePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selbenor.android.R
import com.selbenor.android.data.ReminderPreferences
import com.selbenor.android.platform.LocalReminders

@Composable fun rememberReminders(): ReminderPreferences {
    val app = LocalContext.current.applicationContext
    // This instance exists only to register the listener; remember keeps it stable, so the effect
    // below runs once per composition rather than on every recomposition.
    val reminders = remember { ReminderPreferences(app) }
    // Each increment changes the key of the remember on the return line, which builds a new object
    // that callers read from.
    var revision by remember { mutableIntStateOf(0) }
    // Any non-alarm preference change produces a fresh snapshot for recomposition.
    DisposableEffect(reminders) {
        // A null key is delivered when the preferences are cleared, so a clear also counts as a
        // change.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || !key.startsWith("alarm")) revision += 1
        }
        // SharedPreferences keeps listeners only weakly; the onDispose lambda captures this one,
        // which keeps it reachable while the effect is active.
        reminders.preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { reminders.preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return remember(revision) { ReminderPreferences(app) }
}

@Composable fun ReminderSettings() {
    val context = LocalContext.current
    val reminders = rememberReminders()
    val app = rememberAppSettings()
    var showVisits by remember { mutableStateOf(false) }
    var deniedNotice by remember { mutableStateOf(false) }
    // Read once here and then refreshed only by the permission result and by ON_RESUME.
    var allowed by remember { mutableStateOf(LocalReminders.allowed(context)) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // On a denial the notice stays visible until a later request is granted; rescheduling runs
        // whatever the outcome.
        deniedNotice = !it; allowed = LocalReminders.allowed(context); LocalReminders.reschedule(context)
    }
    // Rescheduling always happens first, so the new settings take effect even if permission is
    // still missing.
    fun refresh() {
        LocalReminders.reschedule(context)
        if (!LocalReminders.allowed(context)) {
            // The POST_NOTIFICATIONS runtime request exists only from API 33; below that, the code
            // can only show the notice that points to system settings.
            if (Build.VERSION.SDK_INT >= 33) permission.launch(Manifest.permission.POST_NOTIFICATIONS) else deniedNotice = true
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // After the user returns from the system notification screen, this updates the allowed
        // label.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) allowed = LocalReminders.allowed(context) }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SettingsGroup("提醒") {
            ToggleRow("记录提醒", reminders.recordEnabled) {
                reminders.preferences.edit().putBoolean("recordEnabled", it).apply()
                // Turning the reminder off reschedules without the permission prompt that refresh
                // could trigger.
                if (it) refresh() else LocalReminders.reschedule(context)
            }
            if (reminders.recordEnabled) {
                TimeRow(reminders.hour, reminders.minute) { h, m ->
                    reminders.preferences.edit().putInt("hour", h).putInt("minute", m).apply()
                    refresh()
                }
                ChoiceRow("频率", if (reminders.weekly) "weekly" else "daily", listOf("weekly" to "每周", "daily" to "每天")) {
                    reminders.preferences.edit().putBoolean("weekly", it == "weekly").apply()
                    refresh()
                }
                if (reminders.weekly) {
                    val days = listOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
                    // Keys run "1" for Sunday through "7" for Saturday and are compared with
                    // weekday.toString(), so a stored 2 selects 星期一.
                    ChoiceRow("星期", reminders.weekday.toString(), days.mapIndexed { i, day -> (i + 1).toString() to day }) {
                        reminders.preferences.edit().putInt("weekday", it.toInt()).apply()
                        refresh()
                    }
                }
            }
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
            TextButton({
                // runCatching discards any failure to start the settings screen, and the button
                // then does nothing.
                runCatching {
                    context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                    Settings.EXTRA_APP_PACKAGE, context.packageName))
                }
            }, Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 18.dp)) {
                Text(L("通知权限"), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
                Text(L(if (allowed) "已允许" else "未允许"), color = formSecondaryColor())
            }
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
            // Null when no appointment is upcoming and usable for a visit; the link then shows the
            // prompt to add a date.
            val next = reminders.appointments().firstOrNull { it.status == "upcoming" && !it.expenseOnly }
            SettingsLink("复诊管理", next?.date ?: "添加下次复诊日期", icon = R.drawable.ic_next_target) { showVisits = true }
            if (app.aligner) {
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
                ToggleRow("到时提醒", app.dueEnabled) {
                    app.preferences.edit().putBoolean("timerDue", it).apply()
                    refresh()
                }
                ToggleRow("提前提醒", app.advanceEnabled) {
                    app.preferences.edit().putBoolean("timerAdvance", it).apply()
                    refresh()
                }
                // The current value is added so a stored value outside the presets still appears;
                // for example 20 gives 1,5,10,15,20,30,60, and distinct drops the duplicate when
                // it is 10.
                ChoiceRow("提前分钟数", app.advanceMinutes.toString(), listOf(1, 5, 10, 15, 30, 60, app.advanceMinutes).distinct().sorted().map { it.toString() to it.toString() }) {
                    app.preferences.edit().putInt("timerAdvanceMinutes", it.toInt()).apply()
                    refresh()
                }
                ToggleRow("提醒声音", app.timerSound) {
                    app.preferences.edit().putBoolean("timerSound", it).apply()
                    refresh()
                }
            }
            if (deniedNotice) Text(L("请在系统设置中开启通知权限。"), Modifier.padding(16.dp))
        }
        Text(L("普通记录提醒和复诊提醒都只在本机生成；修改复诊日期时，旧通知会自动取消并重新安排。"),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    // Drawn after the column; the dismiss callback clears the flag that shows it.
    if (showVisits) NextVisitEditor { showVisits = false }
}

/**
 * Calls onChange with the new state but does not store it; the caller must write it back for
 * checked to change.
 */
@Composable fun ToggleRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(L(title), Modifier.weight(1f))
        Switch(checked, onChange, colors = settingsSwitchColors())
    }
}

@Composable fun TimeRow(hour: Int, minute: Int, onChange: (Int, Int) -> Unit) {
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(L("提醒时间"), Modifier.weight(1f))
        FilledTonalButton({
            // The dialog opens at the stored time in 24-hour mode and calls onChange only when a
            // time is set. The label pads to two digits, so 7 and 5 show as 07:05.
            TimePickerDialog(context, { _, h, m -> onChange(h, m) }, hour, minute, true).show()
        }) { Text("%02d:%02d".format(hour, minute)) }
    }
}
