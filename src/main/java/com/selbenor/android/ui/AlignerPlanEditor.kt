/*
 * Edits an aligner plan in a full-screen dialog. The form fields start from the saved plan and
 * live in saveable state. Each recomposition rebuilds a candidate AlignerPlan from those fields
 * and validates it to enable or disable the Done button. Done validates again and writes the plan
 * back through the view model. PlanNumberRow pairs a slider with a typed-entry dialog so every
 * numeric field is handled the same way.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbenor.android.data.AppSettings
import com.selbenor.android.domain.AlignerBrand
import com.selbenor.android.domain.AlignerPhase
import com.selbenor.android.domain.AlignerPlan
import com.selbenor.android.domain.AlignerWearMode
import com.selbenor.android.platform.LocalReminders
import java.time.LocalDate
import kotlin.math.round

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlignerPlanEditor(settings: AppSettings, state: RecordsState, vm: RecordsViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    // The plan is captured once, so settings that change while the dialog is open do not reset the
    // form; it also serves as the stable key for the saveable fields below.
    val initial = remember { settings.alignerPlan }
    val today = LocalDate.now()
    // A null current day falls back to day 1, the lowest value the day slider allows.
    val initialDay = remember { initial.currentDay(today)?.toInt() ?: 1 }
    var total by rememberSaveable(initial) { mutableIntStateOf(initial.total) }
    // Clamped to at least 1 so the value sits inside slider ranges that start at 1.
    var current by rememberSaveable(initial) { mutableIntStateOf(initial.number.coerceAtLeast(1)) }
    var singleDays by rememberSaveable(initial) { mutableIntStateOf(initial.singleDays.coerceAtLeast(1)) }
    var day by rememberSaveable { mutableIntStateOf(initialDay) }
    var hours by rememberSaveable(initial) { mutableIntStateOf(initial.wearHours) }
    var mode by rememberSaveable(initial) { mutableStateOf(initial.mode) }
    var currentPhase by rememberSaveable(initial) { mutableStateOf(initial.currentPhase) }
    var softDays by rememberSaveable(initial) { mutableIntStateOf(initial.softDays) }
    var hardDays by rememberSaveable(initial) { mutableIntStateOf(initial.hardDays) }
    var attachmentStage by rememberSaveable(initial) { mutableStateOf(initial.stage) }
    var brand by rememberSaveable(initial) { mutableStateOf(initial.brand) }
    var customBrand by rememberSaveable(initial) { mutableStateOf(initial.customBrand) }
    var brandMenu by rememberSaveable { mutableStateOf(false) }
    // Plain `remember`, unlike the fields above, so a shown error is dropped when the activity is
    // recreated.
    var error by remember { mutableStateOf<String?>(null) }
    // SINGLE mode always gives the SINGLE phase; in DUAL mode only HARD is kept and anything else
    // becomes SOFT. For example, DUAL with a stored SINGLE phase yields SOFT.
    val phase = if (mode == AlignerWearMode.SINGLE) AlignerPhase.SINGLE else if (currentPhase == AlignerPhase.HARD) currentPhase else AlignerPhase.SOFT
    // The length of the active phase, which sets the upper bound of the day row below.
    val phaseDays = when (phase) { AlignerPhase.SINGLE -> singleDays; AlignerPhase.SOFT -> softDays; AlignerPhase.HARD -> hardDays }
    // Keep the saved start date only while plan number, phase and day are unchanged
    val started = if (initial.started == null || initial.number != current || initial.currentPhase != phase || initialDay != day) today.minusDays(day - 1L) else initial.started!!
    // `started` is back-dated so that today counts as `day`: with day 3 it is today minus 2 days.
    val plan = AlignerPlan(total, current, singleDays, mode, phase, softDays, hardDays, started, attachmentStage, hours, brand, customBrand)
    // Enables Done only if `validated` does not throw and the total is either 0 or at least the
    // current number; e.g. total 20 with current 25 is rejected.
    val valid = runCatching { plan.validated(today) }.isSuccess && (total == 0 || total >= current)

    // Turning off the platform default width lets the Scaffold span the whole window.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Done validates again against a fresh date, since the screen may have stayed open past
        // midnight. On success it stores a copy of the settings and clears the editing flag; on
        // failure it shows the exception message or a fallback.
        Scaffold(topBar = { TopAppBar(title = { Text("正畸计划") }, navigationIcon = { TextButton(onClose) { Text(L("取消")) } }, actions = { TextButton(onClick = { runCatching { plan.validated(LocalDate.now()) }.fold({ runCatching { settings.saveAlignerPlan(it); LocalReminders.reschedule(context) }.fold({ onClose() }, { error = it.message ?: "计划内容无效" }) }, { error = it.message ?: "计划内容无效" }) }, enabled = valid) { Text(L("完成")) } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)) }, containerColor = completionBackground()) { padding ->
            Column(Modifier.padding(padding).fillMaxWidth().verticalScroll(rememberScrollState())) {
                Column {
                    // Total may be 0, unlike the other counts, and that passes the total check in
                    // `valid` for any current number.
                    PlanNumberRow("计划总副数", total, 0..99, "副", 0..99) { total = it }
                    // `total` is capped at 99 by its own row, so this bound works out to 1..99.
                    PlanNumberRow("当前副数", current, 1..maxOf(99, total), "副", 1..maxOf(99, total)) { current = it }
                    PlanNumberRow("当前阶段天数", singleDays, 1..180, "天", 1..180) { singleDays = it }
                    // The bound follows the active phase, so switching mode or phase changes how
                    // far the slider reaches. `maxOf` keeps the range from being empty.
                    PlanNumberRow("当前第几天", day, 1..maxOf(phaseDays, 1), "天", 1..maxOf(phaseDays, 1)) { day = it }
                    PlanNumberRow("每个阶段每天佩戴时长", hours, 12..36, "小时", 12..36) { hours = it }
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) { Text("当前佩戴模式"); Text("同一时刻沿用上次选择", color = settingsDividerColor(), style = MaterialTheme.typography.bodySmall) }
                        // A two-option segmented toggle: the selected option gets the surface
                        // background and primary text colour, and tapping an option sets `mode`.
                        Row(Modifier.clip(RoundedCornerShape(10.dp)).background(settingsDividerColor()).padding(3.dp)) { listOf(AlignerWearMode.SINGLE to "单阶段", AlignerWearMode.DUAL to "双阶段").forEach { item -> Text(item.second, Modifier.clip(RoundedCornerShape(8.dp)).background(if (mode == item.first) MaterialTheme.colorScheme.surface else Color.Transparent).clickable { mode = item.first }.padding(horizontal = 20.dp, vertical = 8.dp), fontWeight = FontWeight.SemiBold, color = if (mode == item.first) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface) } }
                    }
                    if (mode == AlignerWearMode.DUAL) Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Text("当前阶段"); Spacer(Modifier.weight(1f)); Row(Modifier.clip(RoundedCornerShape(10.dp)).background(settingsDividerColor()).padding(3.dp)) { listOf(AlignerPhase.SOFT to "软树脂", AlignerPhase.HARD to "硬树脂").forEach { item -> Text(item.second, Modifier.clip(RoundedCornerShape(8.dp)).background(if (currentPhase == item.first) MaterialTheme.colorScheme.surface else Color.Transparent).clickable { currentPhase = item.first }.padding(horizontal = 20.dp, vertical = 8.dp), fontWeight = FontWeight.SemiBold, color = if (currentPhase == item.first) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface) } } }
                    PlanNumberRow("软树脂阶段天数", softDays, 1..180, "天", 1..180) { softDays = it }
                    // `divider` is false for this row, so no separator is drawn before the text
                    // field that follows.
                    PlanNumberRow("硬树脂阶段天数", hardDays, 1..180, "天", 1..180, false) { hardDays = it }
                    OutlinedTextField(attachmentStage, { attachmentStage = it }, singleLine = true, label = { Text("当前附加物阶段") }, modifier = Modifier.fillMaxWidth().padding(16.dp))
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Text("隐形矫治器品牌"); Spacer(Modifier.weight(1f)); TextButton({ brandMenu = true }) { Text(brand.title, fontWeight = FontWeight.SemiBold) }; DropdownMenu(brandMenu, { brandMenu = false }) { AlignerBrand.entries.forEach { item -> DropdownMenuItem({ Text(item.title) }, { brand = item; brandMenu = false }) } } }
                    // Input is cut to 32 characters on every change, so longer pasted text is
                    // truncated.
                    if (brand == AlignerBrand.OTHER) OutlinedTextField(customBrand, { customBrand = it.take(32) }, singleLine = true, label = { Text("自定义品牌") }, modifier = Modifier.fillMaxWidth().padding(16.dp))
                }
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Text("计划由当前阶段、已戴天数和计划模式由系统自动推导", color = settingsDividerColor(), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f)) }
                // Shows the message set when Done fails validation.
                if (error != null) Text(error ?: "", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
        }
    }
}

/**
 * Draws one numeric field as a label, a value button that opens a typed-entry dialog, and a
 * slider. Both inputs report through `onChange`, and the caller owns the value.
 */
@Composable
internal fun PlanNumberRow(title: String, value: Int, bounds: IntRange, unit: String, sliderRange: IntRange, divider: Boolean = true, onChange: (Int) -> Unit) {
    var editing by rememberSaveable { mutableStateOf(false) }
    // Keyed on `value`, so the draft resets whenever the slider or the caller changes the value.
    var draft by rememberSaveable(value) { mutableStateOf(value.toString()) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(L(title), Modifier.weight(1f))
            TextButton(onClick = { draft = value.toString(); editing = true }) {
                // Some titles choose a formatted label in place of the plain "value unit" text.
                Text(when (title) { "当前副数" -> LF("第 %d 副", value); "已戴天数", "当前第几天" -> LF("第 %d 天", value); else -> "$value ${L(unit)}" }, fontWeight = FontWeight.SemiBold)
            }
        }
        // Slider floats are rounded and clamped into `bounds`. The slider range always spans at
        // least one step, and the slider is disabled when the bounds hold a single value; for
        // example, bounds 1..1 give a 1f..2f slider that cannot be moved.
        SmoothPillSlider(value.toFloat(), { onChange(round(it).toInt().coerceIn(bounds)) }, valueRange = sliderRange.first.toFloat()..maxOf(sliderRange.last, sliderRange.first + 1).toFloat(), enabled = bounds.last > bounds.first)
    }
    if (divider) HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = settingsDividerColor())
    // Confirm is enabled only while the draft parses and falls inside `bounds`, so `draft.toInt()`
    // cannot throw. The input keeps digits only and at most 6 of them, so it always fits in an
    // Int.
    if (editing) AlertDialog(
        onDismissRequest = { editing = false },
        confirmButton = {
            TextButton(
                onClick = { onChange(draft.toInt()); editing = false },
                enabled = draft.toIntOrNull()?.let { it in bounds } == true,
                content = { Text("确认") }
            )
        },
        dismissButton = { TextButton(onClick = { editing = false }, content = { Text("取消") }) },
        title = { Text(L(title)) },
        text = {
            OutlinedTextField(
                draft,
                { draft = it.filter(Char::isDigit).take(6) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                supportingText = { Text("${bounds.first}-${bounds.last}") }
            )
        },
    )
}
