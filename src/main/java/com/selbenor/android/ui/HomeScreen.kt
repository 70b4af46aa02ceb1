/*
 * Builds the home screen as one scrolling list. It first derives everything the cards need from
 * the saved records, the app settings, the reminders and a ticking clock: today's date, a
 * recording summary, the days until the next visit, the treatment day count and the best timelapse
 * target. The list then shows either braces metrics or aligner treatment metrics, depending on
 * `settings.aligner`. Every dialog and editor is driven by a local flag or nullable value: card
 * callbacks set it, the dialog's dismiss clears it, and the dialog is composed after the list
 * whenever it is set. `HomeMetric` and `BracesDailyCard` draw the presentational cards.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbenor.android.R
import com.selbenor.android.domain.AlignerPhase
import com.selbenor.android.domain.AlignerPlan
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.RecordingSummary
import com.selbenor.android.domain.recordingSummary
import com.selbenor.android.domain.localRecordDay
import com.selbenor.android.domain.timelapseCandidates
import com.selbenor.android.domain.timelapseTargets
import com.selbenor.android.platform.LocalReminders
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.ranges.coerceAtLeast

/**
 * Formats milliseconds as zero-padded hours:minutes:seconds. Negative input becomes zero and
 * leftover milliseconds are dropped, so 3,725,400 ms gives 3725 s and "01:02:05". Hours never
 * wrap, and the width of 2 is only a minimum, so 360,000,000 ms gives "100:00:00".
 */
internal fun clockText(ms: Long): String {
    val total = ms.coerceAtLeast(0) / 1000
    return "%02d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60)
}

@Composable
internal fun HomeScreen(
    state: RecordsState,
    vm: RecordsViewModel,
    onRecords: () -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState
) {
    val settings = rememberAppSettings()
    val timerNow = rememberTimerClock()
    val requestCountdownPermission = rememberCountdownPermission()
    // The timer-mode chooser appears only in aligner mode, before any mode is chosen and while no
    // timer is running. It is composed on every recomposition until one of those settings changes.
    if (settings.aligner && !settings.timerModeChosen && !settings.running) {
        ChooseRemovalTimerMode(settings, requestCountdownPermission)
    }
    val context = LocalContext.current
    // Plain `remember` here, so this error and the next-visit flag are lost on configuration
    // change. The `rememberSaveable` flags below survive it.
    val startErrorState = remember { mutableStateOf<String?>(null) }
    var startError by startErrorState
    val editingNextVisitState = remember { mutableStateOf(false) }
    var editingNextVisit by editingNextVisitState
    val reminders = rememberReminders()
    // Kept as an ISO date string so it can be saved. It is only ever written from
    // `today.toString()`, which is what makes the `LocalDate.parse` further down match.
    val correctingRemovalDayState = rememberSaveable { mutableStateOf<String?>(null) }
    var correctingRemovalDay by correctingRemovalDayState
    val editingStartState = rememberSaveable { mutableStateOf(false) }
    var editingStart by editingStartState
    val editingGoalState = rememberSaveable { mutableStateOf(false) }
    var editingGoal by editingGoalState
    val editingPlanState = rememberSaveable { mutableStateOf(false) }
    var editingPlan by editingPlanState
    val access = rememberProAccess()
    var showingTimelapse by rememberSaveable { mutableStateOf(false) }
    var showPhotosRequired by rememberSaveable { mutableStateOf(false) }
    // The capture target with the most timelapse candidates.
    val latestTimelapse = remember(state.saved) {
        // Recomputed only when `state.saved` changes. When there are several targets,
        // `maxByOrNull` keeps the first one with the top count. With no targets it is null, which
        // sends the timelapse tap to the photos-required dialog instead of the builder.
        timelapseTargets(state.saved).maxByOrNull { timelapseCandidates(state.saved, it).size }
    }
    // Derived from the ticking clock, so `today` rolls over at midnight while the screen is open.
    // That also changes the key of `recordSummary` and forces a recompute.
    val today = localRecordDay(timerNow)
    val recordSummary = remember(state.saved, today) {
        // Only the creation times are passed on, and they are bucketed into days in the device's
        // default time zone.
        recordingSummary(state.saved.map { it.record.createdAt }, today, ZoneId.systemDefault())
    }
    // Only appointments whose status is exactly "upcoming" count, and the smallest `date` value
    // wins. If there are none, the result is null.
    val nextUpcomingAppointment = reminders.appointments()
        .filter { it.status == "upcoming" }
        .minByOrNull { it.date }
    val nextVisitDays = nextUpcomingAppointment?.let {
        // Days from today to the visit: a visit three days ahead gives 3, and a past date gives a
        // negative number. A date that fails to parse yields null instead of crashing the screen.
        runCatching { ChronoUnit.DAYS.between(today, LocalDate.parse(it.date)) }.getOrNull()
    }
    val goalRemaining = settings.goalRemaining(today)
    // Inclusive day count: a start of today gives 1, and a start nine days earlier gives 10. A
    // future start is clamped to 1, and a missing or unparseable start gives null.
    val treatmentDays = runCatching { LocalDate.parse(settings.started) }.getOrNull()?.let {
        (ChronoUnit.DAYS.between(it, today) + 1).coerceAtLeast(1L)
    }
    val planSummary = settings.alignerPlan
    // Holds the plan whose phase change awaits confirmation. When it is non-null, the confirmation
    // dialog below is shown.
    val upgradePromptState = remember { mutableStateOf<AlignerPlan?>(null) }
    var upgradePrompt by upgradePromptState
    LazyColumn(
        modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp), state = listState
    ) {
        item {
        Text("Yaji", fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold,
            fontSize = 34.sp, modifier = Modifier.padding(start = 4.dp, top = 8.dp))
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                BracesDailyCardItem(recordSummary, state, vm)
                // With no timelapse target, the tap opens the photos-required notice. Otherwise it
                // opens the builder for that target.
                TimelapseEntry(
                    target = latestTimelapse,
                    unlocked = access.enabled,
                    onOpen = {
                        if (latestTimelapse == null) showPhotosRequired = true else showingTimelapse = true
                    }
                )
            }
        }

        // This item and the next are mutually exclusive, so exactly one metrics block appears,
        // chosen by `settings.aligner`.
        if (!settings.aligner) item { HomeBracesMetrics(recordSummary, state, vm) }

        if (settings.aligner) item {
            // The card writes the correction day and a timer error into the holders shared here.
            HomeScreenItem(settings, today, timerNow, context, startErrorState, correctingRemovalDayState, state)(this)
        }

        // Every callback only flips local state. The matching editors are composed after the list.
        item { Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) { HomeScreenContent(
            settings = settings,
            state = state,
            plan = planSummary,
            date = today,
            goalDays = goalRemaining,
            day = treatmentDays,
            visitDays = nextVisitDays,
            showStart = editingStartState,
            showPlan = editingPlanState,
            showGoal = editingGoalState,
            confirmChange = upgradePromptState,
            showVisits = editingNextVisitState
        ) } }

        item { ReminderSettings() }
    }

    // The confirm button clears the prompt before advancing. The dialog therefore closes even when
    // `advanceAligner` reports a failure, which arrives through `startError` and shows the error
    // dialog instead. The title depends on whether the plan is still in the SOFT phase.
    upgradePrompt?.let { plan ->
        AlertDialog(
            onDismissRequest = { upgradePrompt = null },
            confirmButton = {
                TextButton(onClick = {
                    upgradePrompt = null
                    // A plan changed elsewhere since the prompt opened gives false and changes nothing.
                    runCatching {
                        if (settings.confirmAlignerChange(plan.number, plan.currentPhase)) LocalReminders.reschedule(context)
                    }.onFailure { startError = it.message ?: "无法保存设置" }
                }) { Text(L("确认")) }
            },
            dismissButton = {
                TextButton(onClick = { upgradePrompt = null }) { Text(L("取消")) }
            },
            title = { Text(L(if (plan.currentPhase == AlignerPhase.SOFT) "确认更换为硬膜？" else "确认更换下一副？")) },
            text = { Text(L("更换后将从新的一副开始计算。")) }
        )
    }

    // Parses the saved day back into a `LocalDate`, because only the string form can be saved.
    correctingRemovalDay?.let { day ->
        RemovalCorrectionSheet(
            day = LocalDate.parse(day),
            enabled = true,
            onClose = { correctingRemovalDay = null }
        )
    }
    if (editingStart) TreatmentStartEditor(settings) { editingStart = false }
    if (editingGoal) HomeGoalEditor(settings) { editingGoal = false }
    if (editingNextVisit) NextVisitEditor { editingNextVisit = false }
    // One shared error dialog serves both the countdown callback and the aligner advance.
    // Dismissing it or tapping the button clears the message.
    startError?.let { message ->
        AlertDialog(onDismissRequest = { startError = null }, confirmButton = {
            TextButton(onClick = { startError = null }) { Text(L("好")) }
        }, text = { Text(L(message)) })
    }
    if (editingPlan) PlanEditor(settings, state, vm) { editingPlan = false }
    if (showPhotosRequired) TimelapsePhotosRequiredDialog { showPhotosRequired = false }
    // Passes the chosen target's `stableId`. It is null when no target exists, although the tap
    // path above opens the builder only when a target does exist.
    if (showingTimelapse) TimelapseBuilder(state, vm, latestTimelapse?.stableId, close = { showingTimelapse = false })
}

/**
 * Tinted, clickable metric tile. `prominent` raises the minimum height from 104 to 140 dp and
 * enlarges padding, spacing and the value font. `enabled` turns off the click, and the value may
 * wrap to two lines.
 */
@Composable
internal fun HomeMetric(
    icon: Int,
    value: String,
    label: String,
    modifier: Modifier,
    enabled: Boolean,
    prominent: Boolean = false,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(18.dp)
    Surface(
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.065f),
        onClick = onClick,
    ) {
        Column(
            modifier = Modifier
                .heightIn(min = if (prominent) 140.dp else 104.dp)
                .padding(if (prominent) 16.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(if (prominent) 12.dp else 7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The icon has no content description, so screen readers announce only the value and
            // label texts.
            Icon(
                painterResource(icon),
                null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                value,
                fontSize = if (prominent) 28.sp else 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2
            )
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = formSecondaryColor()
            )
        }
    }
}

/**
 * Daily recording card. Both the large circular area and the "record now" button call
 * `onNewRecord`, and both are gated by `enabled`, which the caller sets to `!state.saving`. The
 * button appears only while today is unrecorded.
 */
@Composable
internal fun BracesDailyCard(
    recorded: Boolean,
    enabled: Boolean,
    onNewRecord: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    val panel = MaterialTheme.colorScheme.surfaceContainerLow
    Surface(
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.1f))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 366.dp)
                .background(Brush.linearGradient(listOf(accent.copy(alpha = 0.07f), panel)))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(30.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Surface(
                    shape = CircleShape,
                    color = accent.copy(alpha = 0.1f)
                ) {
                    Box(Modifier.padding(horizontal = 8.dp, vertical = 5.dp), contentAlignment = Alignment.Center) {
                        Icon(
                            painterResource(R.drawable.brand_tooth), null,
                            modifier = Modifier.height(28.dp), tint = accent
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // The 200 dp tap target carries its own click label, so the circle is announced as an
            // action even though its icons have no descriptions.
            Box(
                Modifier.size(200.dp).clickable(
                    enabled = enabled,
                    onClickLabel = L("新建记录"),
                    onClick = onNewRecord
                ),
                contentAlignment = Alignment.Center
            ) {
                // A filled circle 12 dp smaller than the tap box sits behind the ring and the
                // centre art.
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surface,
                    modifier = Modifier.size(188.dp)
                ) {}
                // The progress argument here is a constant 0f, so the ring never reflects
                // recording state.
                WearProgressRing(0f, accent, accent.copy(alpha = 0.13f), 7.dp, Modifier.fillMaxSize())
                // Once today is recorded, the brand image is swapped for a tinted tooth with a
                // white check shifted 12 dp upward over it.
                if (recorded) {
                    Box(Modifier.size(82.dp, 89.dp), contentAlignment = Alignment.Center) {
                        Icon(
                            painterResource(R.drawable.brand_tooth), null,
                            modifier = Modifier.fillMaxSize(), tint = accent
                        )
                        Icon(
                            painterResource(R.drawable.ic_check), null,
                            modifier = Modifier.size(27.dp).offset(y = (-12).dp),
                            tint = Color.White
                        )
                    }
                } else {
                    Image(
                        painterResource(R.drawable.brand_icon), null,
                        modifier = Modifier.size(82.dp).clip(RoundedCornerShape(18.dp))
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                L(if (recorded) "今日已记录" else "今日未记录"),
                color = formSecondaryColor(),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            if (!recorded) {
                TextButton(onClick = onNewRecord, enabled = enabled) { Text(L("立即记录")) }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Braces summary: the number of distinct recorded days. A tap starts a new record, like the daily
 * card, and is disabled while the model is busy.
 */
@Composable
private fun HomeBracesMetrics(summary: RecordingSummary, state: RecordsState, vm: RecordsViewModel) {
    HomeMetric(R.drawable.ic_records, LF("%d 天", summary.recordedDays), L("记录天数"), Modifier.fillMaxWidth(), enabled = !state.busy) { vm.begin() }
}

/**
 * Entry row for the timelapse video. It names the target angle, or the photo requirement when no
 * angle qualifies yet, and marks the feature as Pro while it is locked.
 */
@Composable
private fun TimelapseEntry(target: CaptureTarget?, unlocked: Boolean, onOpen: () -> Unit) {
    Surface(onClick = onOpen, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.065f)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(L("延时视频"), fontWeight = FontWeight.SemiBold)
                Text(target?.let { stringResource(it.label()) } ?: L("同一角度至少需要 5 个不同日期的照片。"), style = MaterialTheme.typography.bodySmall, color = formSecondaryColor())
            }
            if (!unlocked) Text("Pro", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
    }
}
