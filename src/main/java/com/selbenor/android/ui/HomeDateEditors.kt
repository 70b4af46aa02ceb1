/*
 * Builds the bottom-sheet editors for the home screen's treatment start date, goal date and next
 * visit with its reminders. Each public editor keeps its draft values in Compose state and hands a
 * save lambda to HomeEditorSheet. That sheet supplies the close button, the save button and a
 * scrolling body, and the body is filled with EditorGroup cards. Every save runs inside
 * runCatching, so any exception from parsing or persisting sets an error flag that shows a
 * message, and the sheet stays open. Only a save that completes calls onClose. EditorDateRow and
 * VisitSwitch are shared rows that report the user's picks back through callbacks.
 */
package com.selbenor.android.ui

import android.Manifest
import android.app.DatePickerDialog
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.AppSettings
import com.selbenor.android.platform.LocalReminders
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Shared frame for every editor. Dismissing by swipe or scrim calls onClose, the same as the close
 * button, so unsaved drafts are dropped. The filled flag switches the save control from a text
 * button to a round check-icon button.
 */
@Composable
private fun HomeEditorSheet(
    title: String,
    onClose: () -> Unit,
    onSave: () -> Unit,
    filled: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway, which suits the tall column below.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = completionBackground(),
        contentColor = MaterialTheme.colorScheme.onSurface,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    ) {
        // The column takes 94% of the available height, and imePadding keeps the fields above the
        // on-screen keyboard.
        Column(Modifier.fillMaxWidth().fillMaxHeight(.94f).imePadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = onClose,
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                ) { Icon(Icons.Rounded.Close, contentDescription = L("取消")) }
                Text(L(title), Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
                if (filled) {
                    FilledIconButton(
                        onClick = onSave,
                        modifier = Modifier.size(46.dp),
                    ) { Icon(Icons.Rounded.Check, contentDescription = L("保存")) }
                } else {
                    TextButton(
                        onClick = onSave,
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                        ),
                    ) { Text(L("保存")) }
                }
            }
            // weight(1f) gives the scrolling body all the height left after the header row, so
            // only the body scrolls and the save button stays visible.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) { content() }
        }
    }
}

/**
 * Rounded card around a group of rows. It has only horizontal padding, so each row sets its own
 * height.
 */
@Composable
private fun EditorGroup(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = settingsCardColor(),
    ) { Column(Modifier.padding(horizontal = 16.dp), content = content) }
}

/**
 * Expects value as an ISO yyyy-MM-dd string, because LocalDate.parse uses that format by default.
 * onPicked receives the same format from LocalDate.toString.
 */
@Composable
internal fun EditorDateRow(
    label: String,
    value: String,
    minDate: LocalDate? = null,
    maxDate: LocalDate? = null,
    onPicked: (String) -> Unit,
) {
    val context = LocalContext.current
    val dark = LocalYaJiDarkTheme.current
    // The dialog theme follows the app's own dark flag, not the system setting.
    val dialogTheme = if (dark) {
        android.R.style.Theme_Material_Dialog_Alert
    } else {
        android.R.style.Theme_Material_Light_Dialog_Alert
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(L(label), Modifier.weight(1f))
        TextButton(
            onClick = {
                val min = minDate ?: LocalDate.now()
                val selected = runCatching {
                    LocalDate.parse(value)
                }.getOrElse { min }
                DatePickerDialog(
                    context,
                    dialogTheme,
                    { _, year, month, day ->
                    onPicked(LocalDate.of(year, month + 1, day).toString())
                }, selected.year, selected.monthValue - 1, selected.dayOfMonth).apply {
                    // The lower bound is local midnight in epoch milliseconds, so the whole
                    // minDate day stays selectable.
                    minDate?.let {
                        datePicker.minDate = it
                            .atStartOfDay(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()
                    }
                    // The upper bound is 23:59:59 local time, so the maxDate day itself stays
                    // selectable and is not cut off at its start.
                    maxDate?.let {
                        datePicker.maxDate = it
                            .atTime(23, 59, 59)
                            .atZone(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()
                    }
                }.show()
            },
            colors = ButtonDefaults.textButtonColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) {
            // Shows the date in the long localized style for appLocale(). Any parse failure falls
            // back to the not-set text.
            Text(
                runCatching {
                    LocalDate.parse(value).format(
                        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(appLocale()),
                    )
                }.getOrDefault(L("未设置")),
            )
        }
    }
}

/**
 * Edits the treatment start date. The draft starts from the treatmentStarted preference, or from
 * today when that preference is blank.
 */
@Composable
fun TreatmentStartEditor(settings: AppSettings, onClose: () -> Unit) {
    val dateState = rememberSaveable {
        mutableStateOf(
            settings.preferences.getString("treatmentStarted", "").orEmpty()
                .ifBlank { LocalDate.now().toString() },
        )
    }
    val date by dateState
    // Kept with plain remember, so a configuration change clears the error while the saveable
    // draft survives.
    var error by remember { mutableStateOf(false) }
    // require throws when the draft is later than today, and runCatching turns that into error =
    // true. For example, a draft of tomorrow shows the error and the sheet stays open. onClose
    // runs only after saveTreatmentStart returns normally.
    val save = {
        error = runCatching {
            require(!LocalDate.parse(date).isAfter(LocalDate.now()))
            settings.saveTreatmentStart(LocalDate.parse(date))
            onClose()
        }.isFailure
    }
    HomeEditorSheet(
        title = "治疗开始日期",
        onClose = onClose,
        onSave = save,
        filled = true,
    ) {
        Spacer(Modifier.height(24.dp))
        EditorGroup {
            TreatmentStartEditorDateRow(dateState)
        }
        // The explanatory text changes with settings.aligner.
        Text(
            L(
                if (settings.aligner) {
                    "首次佩戴日期只用于累计佩戴天数，不会改变当前副数、本副佩戴天数或换套提醒。"
                } else {
                    "用于计算首页显示的累计佩戴天数。"
                },
            ),
            Modifier.padding(horizontal = 16.dp),
            color = formSecondaryColor(),
            style = MaterialTheme.typography.bodySmall,
        )
        if (error) {
            Text(
                L("无法保存设置"),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Edits the goal. In aligner mode the user also picks a source, which is compared against "auto"
 * and "manual".
 */
@Composable
fun HomeGoalEditor(settings: AppSettings, onClose: () -> Unit) {
    val sourceState = rememberSaveable {
        mutableStateOf(settings.alignerGoalSource)
    }
    val source by sourceState
    // When no goalDate is stored, the draft starts from effectiveGoalDate for today. A null result
    // becomes an empty string.
    val dateState = rememberSaveable {
        mutableStateOf(
            settings.goalDate.ifBlank {
                settings.effectiveGoalDate(LocalDate.now())?.toString().orEmpty()
            },
        )
    }
    val date by dateState
    var error by remember { mutableStateOf(false) }
    // Outside aligner mode the source is always saved as "manual", whatever the draft holds. The
    // date is passed as the raw draft string.
    val save = {
        error = runCatching {
            settings.saveGoal(if (settings.aligner) source else "manual", date)
            onClose()
        }.isFailure
    }
    HomeEditorSheet(
        title = "",
        onClose = onClose,
        onSave = save,
    ) {
        Text(
            L(if (settings.aligner) "距离目标" else "目标日期"),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge,
        )
        if (settings.aligner) {
            EditorGroup {
                HomeGoalEditorSource(sourceState)
            }
        }
        // In aligner auto mode, autoGoalGroup replaces the editable date group. In every other
        // case goalDateGroup edits the shared date draft.
        if (settings.aligner && source == "auto") {
            EditorGroup {
                HomeGoalEditorSummary(settings)
            }
        } else {
            EditorGroup { HomeGoalEditorDate(dateState) }
        }
        EditorGroup {
            goalTypeGroup()
        }
        // Shown under the same conditions as goalDateGroup except the aligner auto case, so in
        // manual mode both groups write to the same date draft.
        if (!settings.aligner || source == "manual") {
            EditorGroup {
                HomeGoalEditorReset(dateState)
            }
        }
        if (error) {
            Text(
                L("无法保存设置"),
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}

/**
 * Edits the next visit date, the reminder time and which reminders are on, then saves them to the
 * reminder store and reschedules.
 */
@Composable
fun NextVisitEditor(onClose: () -> Unit) {
    val store = rememberReminders()
    val context = LocalContext.current
    val dark = LocalYaJiDarkTheme.current
    val dialogTheme = if (dark) {
        android.R.style.Theme_Material_Dialog_Alert
    } else {
        android.R.style.Theme_Material_Light_Dialog_Alert
    }
    // Starts from the first appointment whose status is "upcoming" and that is not expenseOnly.
    // With no such appointment it starts from today.
    val dateState = rememberSaveable {
        mutableStateOf(
            store.appointments().firstOrNull { item ->
                item.status == "upcoming" && !item.expenseOnly
            }?.date ?: LocalDate.now().toString(),
        )
    }
    val date by dateState
    val hourState = rememberSaveable {
        mutableIntStateOf(store.visitHour)
    }
    val hour by hourState
    val minuteState = rememberSaveable {
        mutableIntStateOf(store.visitMinute)
    }
    val minute by minuteState
    // Each toggle mirrors whether 3, 1 or 0 is in store.visitDays. The same numbers are rebuilt
    // into a set on save.
    val threeDaysState = rememberSaveable {
        mutableStateOf(store.visitDays.contains(3))
    }
    val threeDays by threeDaysState
    val oneDayState = rememberSaveable {
        mutableStateOf(store.visitDays.contains(1))
    }
    val oneDay by oneDayState
    val sameDayState = rememberSaveable {
        mutableStateOf(store.visitDays.contains(0))
    }
    val sameDay by sameDayState
    var error by remember { mutableStateOf(false) }
    // The permission result callback reschedules whether or not permission was granted.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { LocalReminders.reschedule(context) }
    val save = {
        error = runCatching {
            // A blank date is saved as null. A malformed date throws, and the error message is
            // shown.
            val selected = date.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it) }
            // For example, with threeDays and sameDay on and oneDay off, days is {3, 0}.
            val days = setOfNotNull(
                3.takeIf { threeDays },
                1.takeIf { oneDay },
                0.takeIf { sameDay },
            )
            store.saveNextVisit(selected, hour, minute, days)
            // Reschedules only after saveNextVisit, so scheduling sees the new values. The
            // permission is requested only when a date and at least one reminder are set,
            // notifications are not allowed, and the device runs API 33 or later, where
            // POST_NOTIFICATIONS is a runtime permission.
            LocalReminders.reschedule(context)
            if (selected != null && days.isNotEmpty() &&
                !LocalReminders.allowed(context) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
            // The sheet closes right after launching the request, without waiting for its result.
            onClose()
        }.isFailure
    }
    HomeEditorSheet(title = "编辑复诊日期", onClose = onClose, onSave = save) {
        Spacer(Modifier.height(24.dp))
        EditorGroup {
            NextVisitEditorDate(dateState)
        }
        Text(
            L("将安排的提醒"),
            Modifier.padding(start = 16.dp, top = 12.dp),
            color = formSecondaryColor(),
            style = MaterialTheme.typography.titleSmall,
        )
        EditorGroup {
            NextVisitEditor(
                threeDelegate = threeDaysState,
                oneDelegate = oneDayState,
                sameDelegate = sameDayState,
                context = context,
                pickerTheme = dialogTheme,
                hourDelegate = hourState,
                minuteDelegate = minuteState,
                days = setOfNotNull(
                    3.takeIf { threeDays },
                    1.takeIf { oneDay },
                    0.takeIf { sameDay },
                ),
                dateDelegate = dateState,
            )
        }
        Text(
            L("可分别开启或关闭。默认提醒时间为 20:00。"),
            Modifier.padding(horizontal = 16.dp),
            color = formSecondaryColor(),
            style = MaterialTheme.typography.bodySmall,
        )
        EditorGroup {
            NextVisitEditorClearButton(dateState)
        }
        if (error) Text(L("无法保存设置"), color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Tells what the goal date is used for; it holds no input of its own.
 */
@Composable
private fun ColumnScope.goalTypeGroup() {
    Text(L("目标日期用于首页的倒数天数。"), Modifier.padding(vertical = 16.dp), color = formSecondaryColor())
}

/**
 * Labeled toggle row. In the unchecked state it uses a white thumb and no border, with a theme
 * surface color for the track in dark mode and a fixed color in light mode.
 */
@Composable
internal fun VisitSwitch(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(L(label), Modifier.weight(1f))
        val dark = LocalYaJiDarkTheme.current
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = if (dark) {
                    MaterialTheme.colorScheme.surfaceContainerHighest
                } else {
                    Color(0xFFC7C7CC)
                },
                uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}
