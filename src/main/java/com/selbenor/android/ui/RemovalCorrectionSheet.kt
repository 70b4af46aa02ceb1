/*
 * Formats a day's removal total, shows it on a card with a pass or over-limit label, and offers a
 * bottom sheet that corrects or deletes that total. The sheet splits the stored total into hour
 * and minute fields. It validates them against availableRemovalMillis, capped at one day. It then
 * writes through AppSettings and reschedules LocalReminders. A shared saving flag blocks dismissal
 * and repeat clicks while a write is in progress. Deletion goes through a confirmation dialog that
 * sits beside the sheet.
 */
package com.selbenor.android.ui

import android.app.NotificationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.availableRemovalMillis
import com.selbenor.android.domain.localRecordDay
import com.selbenor.android.platform.LocalReminders
import com.selbenor.android.platform.YaJiWidget
import java.time.LocalDate
import java.time.ZoneId

/**
 * Negative input is clamped to zero and seconds are dropped. For example, 5,430,000 ms gives 90
 * minutes, so LF receives 1 and 30.
 */
internal fun removalDurationText(removalMillis: Long): String {
    val minutes = removalMillis.coerceAtLeast(0L) / 60_000L
    return LF("%d 小时 %d 分钟", minutes / 60L, minutes % 60L)
}

/**
 * Reads the day's total from settings on every recomposition, using the caller's now. The edit
 * button is enabled only when enabled is true.
 */
@Composable
internal fun DayRemovalCard(day: LocalDate, settings: AppSettings, now: Long, enabled: Boolean, onEdit: () -> Unit) {
    val removalTotal = settings.removalTotal(day, now)
    val today = localRecordDay(now)
    // The comparison is strictly greater, and a missing total is never over. With a limit of 2
    // hours the threshold is 7,200,000 ms, and exactly 2 h still counts as within the limit.
    val over = removalTotal != null && removalTotal > settings.removalLimitHours * 3_600_000L
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L(if (day == today) "今日摘下时长" else "摘下时长"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = onEdit, enabled = enabled) { Text(L("修改")) }
            }
            // When no total exists, placeholder text is shown in the smaller body style instead of
            // a duration.
            Text(removalTotal?.let(::removalDurationText) ?: L("暂无摘戴计时记录"), fontWeight = FontWeight.SemiBold, style = if (removalTotal == null) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleLarge)
            // Four labels are possible, chosen by whether the day is today and whether it is over.
            // The colour depends only on over.
            if (removalTotal != null) Text(L(if (day == today) if (over) "今日已超时" else "今日尚未超时" else if (over) "佩戴未达标" else "佩戴达标"), color = if (over) WearOverLimitColor else MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Callers must pass enabled = true explicitly, because the default shows the disabled message.
 */
@Composable
internal fun RemovalCorrectionSheet(day: LocalDate, enabled: Boolean = false, onClose: () -> Unit) {
    val settings = rememberAppSettings()
    val context = LocalContext.current
    val now = rememberTimerClock()
    val zone = ZoneId.systemDefault()
    val today = localRecordDay(now, zone)
    // The key is the day's string, so a different day starts fresh. The total is read once with
    // the now from first composition and does not follow later clock ticks.
    val existing = rememberSaveable(day.toString()) { mutableStateOf(settings.removalTotal(day, now, zone)) }
    val existingMinutes = (existing.value ?: 0L) / 60_000L
    // The fields are prefilled from the existing total, or from 0 when there is none. For example,
    // 95 minutes fills in "1" and "35".
    val hours = rememberSaveable(day.toString()) { mutableStateOf((existingMinutes / 60L).toString()) }
    val minutes = rememberSaveable(day.toString()) { mutableStateOf((existingMinutes % 60L).toString()) }
    // These use plain remember, so the error message, saving flag and pending delete reset when
    // the activity is recreated.
    val message = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf(false) }
    val parsedHours = hours.value.toIntOrNull()
    val parsedMinutes = minutes.value.toIntOrNull()
    // The result is null if either field is blank. For example, "1" and "30" give 5,400,000 ms.
    val totalMillis = if (parsedHours != null && parsedMinutes != null) parsedHours * 3_600_000L + parsedMinutes * 60_000L else null
    // Any exception from availableRemovalMillis yields 0, and then only a zero total passes the
    // check below.
    val maximum = runCatching { availableRemovalMillis(day, now, zone).coerceAtMost(86_400_000L) }.getOrDefault(0L)
    // Hours may reach 24, but the one-day cap on maximum still rejects anything over 24 h 00 m.
    val valid = enabled && day <= today && parsedHours != null && parsedHours in 0..24 && parsedMinutes != null && parsedMinutes in 0..59 && totalMillis != null && totalMillis <= maximum
    ModalBottomSheet(
        onDismissRequest = { if (!saving.value) onClose() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = completionBackground(),
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(Modifier.navigationBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(LF("修正 %s 的摘下时间", localizedDate(day)), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            // The checks run in this order, so a future date wins over the enabled state, which
            // wins over an empty maximum.
            when {
                day > today -> Text(L("不能记录未来日期。"), color = MaterialTheme.colorScheme.error)
                !enabled -> Text(L("经期日不能修改摘戴计时。"), color = MaterialTheme.colorScheme.error)
                maximum <= 0L -> Text(L("当前没有可记录的已过去摘下时间。"), color = MaterialTheme.colorScheme.error)
                else -> Text(LF("当前可记录到 %s。", removalDurationText(maximum)), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(L("摘下时长"), fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Input is reduced to at most two digits, and any save error is cleared as soon as
                // the user types.
                DurationField(hours.value, { hours.value = it.filter(Char::isDigit).take(2); message.value = null }, L("小时"), Modifier.weight(1f))
                DurationField(minutes.value, { minutes.value = it.filter(Char::isDigit).take(2); message.value = null }, L("分钟"), Modifier.weight(1f))
            }
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            HorizontalDivider()
            Button(onClick = {
                saving.value = true
                runCatching {
                    // The clock and zone are read fresh at click time rather than taken from the
                    // composed now. The !! relies on the button being enabled only when valid,
                    // which requires a non-null total.
                    val saveNow = System.currentTimeMillis()
                    val saveZone = ZoneId.systemDefault()
                    settings.correctRemovalTotal(day, totalMillis!! / 1000.0, saveNow, saveZone)
                    // The running timer is refreshed only when the corrected day is still today at
                    // save time.
                    if (day == localRecordDay(saveNow, saveZone)) YaJiWidget.refresh(context)
                    LocalReminders.reschedule(context)
                }.onSuccess { onClose() }.onFailure { message.value = "无法保存设置"; saving.value = false }
            }, Modifier.fillMaxWidth(), enabled = valid && !saving.value) { Text(L("保存修正")) }
            // The button depends on whether a total existed when the sheet opened, not on the
            // current field values.
            TextButton(onClick = { pendingDelete.value = true }, Modifier.fillMaxWidth(), enabled = enabled && existing.value != null && !saving.value, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text(L("删除这一天的摘戴时间")) }
            Spacer(Modifier.height(32.dp))
        }
    }
    // The dialog is drawn outside the sheet's content, and the sheet's saving flag also locks its
    // buttons.
    if (pendingDelete.value) {
        AlertDialog(
            onDismissRequest = { if (!saving.value) pendingDelete.value = false },
            confirmButton = { TextButton(onClick = {
                saving.value = true
                try {
                    val deletionNow = System.currentTimeMillis()
                    val deletionZone = ZoneId.systemDefault()
                    // As with saving, deletion uses a fresh clock and zone instead of the composed
                    // values.
                    settings.deleteRemovalTotal(day, deletionNow, deletionZone)
                    if (day == localRecordDay(deletionNow)) {
                        // Clear the running timer's notifications for today
                        with(context.getSystemService(NotificationManager::class.java)!!) { for (id in listOf(10, 11, 20, 21)) cancel(id) }
                        YaJiWidget.refresh(context)
                    }
                    // Reminders are rescheduled after every successful deletion, whatever the day.
                    LocalReminders.reschedule(context)
                    onClose()
                } catch (e: Exception) {
                    // On failure the dialog closes and the error appears in the sheet underneath.
                    message.value = "无法保存设置"; saving.value = false; pendingDelete.value = false
                }
            }, enabled = !saving.value, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text(L("删除")) } },
            dismissButton = { TextButton(onClick = { pendingDelete.value = false }, enabled = !saving.value) { Text(L("取消")) } },
            title = { Text(L("删除摘戴时间")) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(L("删除后将移除当天计时及达标标记，照片和复诊记录不受影响。"))
                // This extra warning is shown only for today, matching the notification
                // cancellation done on confirm.
                if (day == today) Text(L("今日正在运行的计时也会停止。"))
            } })
    }
}

/**
 * One number field of the correction; the caller filters what is typed.
 */
@Composable
private fun DurationField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier) {
    OutlinedTextField(value, onValueChange, modifier, label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
}
