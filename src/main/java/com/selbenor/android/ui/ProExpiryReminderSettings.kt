/*
 * The Pro expiry reminder switch for the signed-in account. The choice is stored through
 * ProExpiryReminder, which plans or withdraws the alarm; turning it on without notification
 * permission asks for it and plans again once answered. While it is on, a test notification shows
 * what the reminder will look like.
 */
package com.selbenor.android.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.selbenor.android.platform.LocalReminders
import com.selbenor.android.platform.ProExpiryReminder

/** Shows nothing without a session account, since the reminder belongs to one account. */
@Composable
internal fun ProExpiryReminderSettings(accountId: String?) {
    accountId ?: return
    val context = LocalContext.current
    var enabled by remember(accountId) { mutableStateOf(ProExpiryReminder.enabled(context, accountId)) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        ProExpiryReminder.restore(context)
    }
    SettingsGroup("Pro 到期提醒") {
        ToggleRow("到期前提醒我", enabled) {
            enabled = it
            ProExpiryReminder.setEnabled(context, accountId, it)
            if (it && Build.VERSION.SDK_INT >= 33 && !LocalReminders.allowed(context)) {
                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (enabled) TextButton(onClick = { ProExpiryReminder.preview(context) }) { Text(L("发送测试通知")) }
    }
}
