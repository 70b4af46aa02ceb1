/*
 * Builds the Compose settings screen for the removal timer: a choice between counting up and
 * counting down, a minutes field shown only in countdown mode, and a dialog that offers the same
 * choice. Every mode or duration change writes to AppSettings first and then calls
 * LocalReminders.reschedule. Switching to countdown also runs the callback from
 * rememberCountdownPermission. On Android 13 and later that callback asks for POST_NOTIFICATIONS
 * if it is not yet granted, and it reschedules once the user answers.
 */
package com.selbenor.android.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.AppSettings
import com.selbenor.android.platform.LocalReminders

/**
 * Returns a callback that is remembered on context and launcher, so recomposition keeps the same
 * lambda while both are unchanged.
 */
@Composable
fun rememberCountdownPermission(): () -> Unit {
    val context = LocalContext.current
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The permission result is ignored, so reminders are rescheduled whether the user
            // grants or denies.
            LocalReminders.reschedule(context)
        }
    return remember(context, launcher) {
        {
            // Android 13+ needs the runtime notification permission before reminders can show.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || LocalReminders.allowed(context)) {
                LocalReminders.reschedule(context)
            } else {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

@Composable
fun ChooseRemovalTimerMode(
    settings: AppSettings,
    request: () -> Unit,
) {
    val context = LocalContext.current
    // The mode is saved before reschedule runs, and the permission request follows only a
    // countdown choice.
    fun applyMode(countdown: Boolean) {
        settings.setCountdownMode(countdown)
        LocalReminders.reschedule(context)
        if (countdown) request()
    }
    // Dismissing the dialog, the count-up button and the cancel button all apply count-up mode;
    // only the confirm button selects countdown.
    AlertDialog(
        onDismissRequest = { applyMode(false) },
        confirmButton = {
            TextButton(onClick = { applyMode(true) }) { Text("倒计时") }
        },
        dismissButton = {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                TextButton(onClick = { applyMode(false) }) { Text("正计时") }
                TextButton(onClick = { applyMode(false) }) { Text("取消") }
            }
        },
        title = { Text("计时模式") },
        text = { Text("选择摘戴计时方式") },
    )
}

@Composable
fun RemovalCountdownSettings(onClose: () -> Unit) {
    val settings = rememberAppSettings()
    val context = LocalContext.current
    val requestPermission = rememberCountdownPermission()
    // The field text is kept as a string saved across configuration changes, so empty or partial
    // input can be shown. minutes is derived on each recomposition: "0" or "200" gives null and an
    // error, while "45" gives 45.
    var value by rememberSaveable { mutableStateOf(settings.countdownMinutes.toString()) }
    // Only whole minutes between 1 and 180 are accepted.
    val minutes = value.toIntOrNull()?.takeIf { it in 1..180 }
    SettingsPage("摘戴计时", onClose) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            SettingsGroup("计时模式") {
                ChoiceRow(
                    "计时模式",
                    if (settings.countdown) "down" else "up",
                    listOf("up" to "正计时", "down" to "倒计时"),
                ) { mode ->
                    settings.setCountdownMode(mode == "down")
                    // As in applyMode, the mode is stored before rescheduling, and permission is
                    // requested only for countdown.
                    LocalReminders.reschedule(context)
                    if (mode == "down") requestPermission()
                }
            }
            if (settings.countdown) {
                // onValueChange drops any edit longer than three characters or holding a
                // non-digit, so value stays all digits and the 1 to 180 check is left to minutes.
                // An empty field is not flagged as an error.
                OutlinedTextField(
                    value = value,
                    onValueChange = { next -> if (next.length <= 3 && next.all { it in '0'..'9' }) value = next },
                    label = { Text("时长（分钟）") },
                    supportingText = if (value.isNotEmpty() && minutes == null) {
                        { Text("1-180 分钟") }
                    } else {
                        null
                    },
                    isError = value.isNotEmpty() && minutes == null,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // The button is enabled only for a valid value that differs from the stored one.
                // With 30 stored, typing "30" leaves it disabled.
                Button(
                    onClick = {
                        minutes?.let { settings.setCountdownMinutes(it) }
                        LocalReminders.reschedule(context)
                    },
                    enabled = minutes != null && minutes != settings.countdownMinutes,
                ) { Text("确定") }
                // The permission is checked again on each recomposition, so this button shows only
                // while notifications are not allowed.
                if (!LocalReminders.allowed(context)) {
                    TextButton(onClick = requestPermission) { Text("允许通知") }
                }
            }
        }
    }
}
