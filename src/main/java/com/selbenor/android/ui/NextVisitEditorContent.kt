/*
 * Edits the reminder settings for a visit date and previews the reminders they produce. All state
 * lives in caller-owned MutableState and MutableIntState objects, which are bound here as property
 * delegates, so every write lands in the caller's state and triggers recomposition. The time
 * picker writes hour and minute, and the three switches write their flags. On every recomposition
 * the preview is rebuilt from the date, the time and the `days` parameter. It does not read the
 * three switch flags.
 */
package com.selbenor.android.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbenor.android.domain.appointmentReminderPlans
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Extends ColumnScope, so the rows and dividers stack inside the caller's Column.
 */
@Composable
internal fun ColumnScope.NextVisitEditor(
    threeDelegate: MutableState<Boolean>,
    oneDelegate: MutableState<Boolean>,
    sameDelegate: MutableState<Boolean>,
    context: Context,
    pickerTheme: Int,
    hourDelegate: MutableIntState,
    minuteDelegate: MutableIntState,
    days: Set<Int>,
    dateDelegate: MutableState<String>
) {
    // The date is read-only here and is only consumed by the preview; this composable never
    // changes it.
    val date by dateDelegate
    var hour by hourDelegate
    var minute by minuteDelegate
    var threeDays by threeDelegate
    var oneDay by oneDelegate
    var sameDay by sameDelegate

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            L("提醒时间"),
            modifier = Modifier.weight(1f)
        )
        // The dialog opens at the currently stored time, uses 24-hour mode, and writes the chosen
        // hour and minute back through the delegates.
        TextButton(
            onClick = {
                TimePickerDialog(context, pickerTheme, { _, h, m ->
                    hour = h
                    minute = m
                }, hour, minute, true).show()
            },
            colors = ButtonDefaults.textButtonColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = MaterialTheme.colorScheme.onSurface
            ),
            content = {
                androidx.compose.foundation.layout.Column {
                    // Pads both fields to two digits, so 9 and 5 show as "09:05".
                    Text(
                        String.format(appLocale(), "%02d:%02d", hour, minute),
                        fontWeight = FontWeight.Black,
                        fontSize = 30.sp,
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The label is picked only by hour < 12, so hour 0 gets the first label, while
                    // hours 12 through 23 get the second.
                    Text(
                        if (hour < 12) L("上午") else L("下午"),
                        style = MaterialTheme.typography.labelLarge,
                        color = formSecondaryColor()
                    )
                }
            }
        )
    }
    HorizontalDivider(color = settingsDividerColor())
    VisitSwitch(
        label = "距离复诊还有三天",
        checked = threeDays,
        onCheckedChange = { threeDays = it }
    )
    HorizontalDivider(color = settingsDividerColor())
    VisitSwitch(
        label = "明天复诊",
        checked = oneDay,
        onCheckedChange = { oneDay = it }
    )
    HorizontalDivider(color = settingsDividerColor())
    VisitSwitch(
        label = "今天是复诊日",
        checked = sameDay,
        onCheckedChange = { sameDay = it }
    )
    HorizontalDivider(color = settingsDividerColor())
    // Preview of the upcoming reminders; a date that can't be parsed shows none.
    val visitDate = date
    // runCatching also swallows any exception thrown by appointmentReminderPlans, not just parse
    // failures, and both cases fall through to the empty-list message. LocalDate.parse expects ISO
    // yyyy-MM-dd text, so a blank date left by the clear button lands here as well.
    val reminders = runCatching {
        // createdAt is read from the clock on each recomposition, so the preview can change over
        // time without any edit.
        appointmentReminderPlans(
            date = LocalDate.parse(visitDate),
            hour = hour,
            minute = minute,
            enabledDays = days,
            now = System.currentTimeMillis()
        )
    }.getOrDefault(emptyList())
    if (reminders.isEmpty()) {
        Text(
            L("当前没有会在未来触发的提醒"),
            style = MaterialTheme.typography.bodySmall,
            color = formSecondaryColor(),
            modifier = Modifier.padding(vertical = 16.dp)
        )
    } else {
        reminders.forEach {
            // Each reminder's `at` epoch-millisecond value is shown in the device's default time
            // zone, in the short localized date-time style for appLocale().
            Text(
                "${L(it.title)} · ${
                    Instant.ofEpochMilli(it.at).atZone(ZoneId.systemDefault()).format(
                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                            .withLocale(appLocale())
                    )
                }",
                style = MaterialTheme.typography.bodySmall,
                color = formSecondaryColor(),
                modifier = Modifier.padding(vertical = 6.dp)
            )
        }
    }
}
