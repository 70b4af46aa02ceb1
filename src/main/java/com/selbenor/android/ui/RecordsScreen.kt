/*
 * Renders the records screen as one LazyColumn whose content depends on a browse mode. The modes
 * are a calendar with the selected day's records and past visits, a three-per-row grid, a timeline
 * that merges records and visits by time, and a plain record list. RecordsScreen keeps the mode,
 * the angle or visit filter, the shown month, the selected day and which sheet is open as saveable
 * text. It derives filtered and day-grouped records from RecordsState and passes callbacks down so
 * child items write back into that state. Record taps go through RecordsViewModel.open, and photo
 * files are resolved with photoPath.
 */
package com.selbenor.android.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selbenor.android.R
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.RecordMetadata
import com.selbenor.android.data.RecordWithPhotos
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ObservationCategory
import com.selbenor.android.domain.localRecordDay

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import kotlin.math.abs

@Composable
fun RecordsScreen(
    state: RecordsState,
    vm: RecordsViewModel,
    modifier: Modifier = Modifier,
    listState: LazyListState,
    onIndexChange: (Int) -> Unit = {}
) {
    // The mode is saved by its enum name and turned back into a BrowseMode on every composition,
    // so a renamed entry would fail valueOf on restore.
    val modeIdState = rememberSaveable { mutableStateOf(BrowseMode.CALENDAR.name) }
    val modeId by modeIdState
    val mode = BrowseMode.valueOf(modeId)
    // Null means no filter. Otherwise the value is a photo targetId, or "visits-only", which also
    // keeps past visits listed.
    val visitFilterState = rememberSaveable { mutableStateOf<String?>(null) }
    val visitFilterId by visitFilterState
    // Month and selected day are kept as ISO text and parsed back just below. They start at the
    // current month and day when nothing is saved.
    val monthTextState = rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    val monthText by monthTextState
    val selectedDateState = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val selectedDateText by selectedDateState
    val month = YearMonth.parse(monthText)
    val selectedDate = LocalDate.parse(selectedDateText)
    val settings = rememberReminders()
    // A non-null value opens RemovalCorrectionSheet for that day. Setting it back to null closes
    // the sheet.
    val correctionDateState = rememberSaveable { mutableStateOf<String?>(null) }
    var correctionDateText by correctionDateState
    // Holds the visit id (or header selection) whose AppointmentManager sheet is open. Null hides
    // the sheet.
    val manageIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var manageId by manageIdState
    val visitFilter = visitFilterId
    // Past visits are listed unless a photo angle filter is active.
    val appointments = if (visitFilter == null || visitFilter == "visits-only") {
        settings.appointments().filter { it.status == "past" }
    } else {
        emptyList()
    }
    val appSettings = rememberAppSettings()
    val clock = rememberTimerClock()
    val zone = ZoneId.systemDefault()
    // Today is taken from the app's timer clock rather than the system date, so it follows
    // whatever that clock reports.
    val today = localRecordDay(clock, zone)
    // Recomputed when the settings, shown month, day or zone change, so a day boundary refreshes
    // the completed wear days.
    val wearDays = remember(appSettings, month, today, zone) {
        appSettings.completedWearDays(month, clock, zone)
    }
    // The pair destructuring yields the current value and a setter. rememberSaveable keeps the
    // flag across configuration changes.
    val guideState = rememberSaveable { mutableStateOf(false) }
    val (guideVisible, setGuideVisible) = guideState
    // The stored preference is read only for the first value, with true as the default. Later
    // toggles live in this saved state.
    val timelineInfoState = rememberSaveable {
        mutableStateOf(appSettings.preferences.getBoolean("timelineInfo", true))
    }
    val timelineInfoVisible by timelineInfoState
    // Keeps every record when there is no filter, otherwise only records with at least one photo
    // whose targetId equals the filter. Records are sorted newest first by createdAt.
    val filteredRecords = remember(state.saved, visitFilter) {
        state.saved.filter { item ->
            visitFilter == null ||
                item.photos.any { it.targetId == visitFilter }
        }.sortedByDescending { it.record.createdAt }
    }
    // groupBy keeps the incoming order, so each day's list stays newest first. Keys are local days
    // in the device zone.
    val recordsByDate = remember(filteredRecords, zone) {
        filteredRecords.groupBy { localRecordDay(it.record.createdAt, zone) }
    }
    // A day with no records yields an empty list instead of null.
    val dayRecords = recordsByDate[selectedDate].orEmpty()
    // In the timeline the title rows carry their own 16dp bottom gap and the list spacing drops to
    // 0, so timeline rows touch and the rail can run continuously. Other modes rely on the 16dp
    // spacedBy instead.
    val titleBottom = if (mode == BrowseMode.TIMELINE) 16.dp else 0.dp
    val contentSpacing = if (mode == BrowseMode.TIMELINE) 0.dp else 16.dp
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(contentSpacing)
    ) {
        item(key = "records-title") { RecordsTitleItem(titleBottom.value)(this) }
        // Switching mode stores only the name. Month, day and filter are kept, so returning to the
        // calendar shows the same day.
        item(key = "records-modes") { RecordsModePickerItem(mode, titleBottom.value, modeIdState)(this) }
        item { RecordsVisitHeader { manageId = it } }
        item {
            // The filter row writes the chosen targetId, or null for all, straight into the saved
            // filter.
            RecordsSectionRow(titleBottom, visitFilterState)
        }
        if (mode == BrowseMode.CALENDAR) {
            item {
                // The calendar receives record groups, wear days and past visits to mark days.
                // Picking a date or paging months writes back into the saved text.
                CalendarItemContent(
                    showGuide = guideState,
                    month = month,
                    monthText = monthTextState,
                    settings = appSettings,
                    completedDays = wearDays,
                    byDay = recordsByDate,
                    selectedVisits = appointments,
                    selected = selectedDate,
                    selectedText = selectedDateState,
                    today = today
                )(this)
            }
            item {
                RecordsDayHeaderItem(vm, selectedDate, state, today, dayRecords, appointments)(this)
            }
            // The removal summary appears only with aligner tracking on and for today or earlier.
            // Future days have nothing to total.
            if (appSettings.aligner && selectedDate <= today) {
                item(key = "selected-removal") {
                    // The callback gets a day as text and opens the correction sheet for it.
                    RecordsCorrectionItem(selectedDate, appSettings, clock, state, correctionDateState)(this)
                }
            }
            // Records of the selected day, keyed by record id so rows keep their state when the
            // list changes.
            items(
                count = dayRecords.size,
                key = { dayRecords[it].record.id }
            ) { index ->
                RecordCardItem(dayRecords, vm, state)(this, index)
            }
            // Visits are compared by parsing their date text each composition. Only visits already
            // marked past reach this list.
            val dayAppointments = appointments.filter {
                LocalDate.parse(it.date) == selectedDate
            }
            // The "visit-" prefix keeps visit keys apart from record keys in the same LazyColumn,
            // which requires unique keys.
            items(
                count = dayAppointments.size,
                key = { "visit-${dayAppointments[it].id}" }
            ) { index ->
                RecordsAppointmentItem(dayAppointments, manageIdState)(this, index)
            }
            // The empty message is held back when aligner tracking has a removal total for the
            // day, because the removal item above already fills the day.
            if (dayRecords.isEmpty() && dayAppointments.isEmpty()) {
                if (!appSettings.aligner ||
                    appSettings.removalTotal(selectedDate, clock) == null
                ) {
                    item { EmptyRecords("暂无记录") }
                }
            }
        } else {
            // The info row shows only in timeline and large modes, and its visibility is passed on
            // so rows can react to it.
            if (mode == BrowseMode.TIMELINE || mode == BrowseMode.LARGE) {
                item {
                    InfoToggleRow(mode, timelineInfoState, appSettings)(this)
                }
            }
            // Reached only outside the calendar, where emptiness is judged over all filtered
            // records and past visits.
            if (filteredRecords.isEmpty() && appointments.isEmpty()) {
                item { EmptyRecords("暂无记录") }
            }
            // Grid and list modes list visits in a separate block above the records. The timeline
            // instead interleaves them by time below.
            if (mode != BrowseMode.TIMELINE) {
                items(
                    count = appointments.size,
                    key = { "visit-${appointments[it].id}" }
                ) { index ->
                    RecordsAppointmentItem(appointments, manageIdState)(this, index)
                }
            }
            if (mode == BrowseMode.GRID) {
                // Rows of three records, with the last row possibly shorter. For example, seven
                // records give rows of 3, 3 and 1. Each row is keyed by its first record's id.
                val rows = filteredRecords.chunked(3)
                items(
                    count = rows.size,
                    key = { rows[it].first().record.id }
                ) { index ->
                    RecordRowItem(rows, vm, state, visitFilterState)(this, index)
                }
            } else if (mode == BrowseMode.TIMELINE) {
                // Records and visits merged into one list, newest first.
                val entries = (
                    filteredRecords.map {
                        // The Triple holds the sort time, the record (or null) and the visit (or
                        // null). Exactly one of the last two is set.
                        Triple<Long, RecordWithPhotos?, Appointment?>(it.record.createdAt, it, null)
                    } + appointments.map {
                        // A visit is placed at the start of its day in the device zone. Any record
                        // from that day sorts above it when the times differ.
                        Triple<Long, RecordWithPhotos?, Appointment?>(
                            LocalDate.parse(it.date).atStartOfDay(zone).toInstant().toEpochMilli(),
                            null,
                            it
                        )
                    }
                    ).sortedWith(
                        compareByDescending<Triple<Long, RecordWithPhotos?, Appointment?>> { it.first }
                            .thenBy { it.second == null }
                    )
                // The key comes from the record id, else from the visit id. The non-null assertion
                // relies on each Triple holding one of the two.
                itemsIndexed(
                    entries,
                    key = { _, entry -> entry.second?.record?.id ?: "visit-${entry.third!!.id}" }
                ) { index, entry ->
                    RecordsIndexedItem(entries, entries, vm, state, visitFilterState, timelineInfoState, manageIdState)(this, index)
                }
            } else {
                // List mode (the remaining one): each record keyed by id, with filter and
                // timeline-info state passed through.
                items(
                    count = filteredRecords.size,
                    key = { filteredRecords[it].record.id }
                ) { index ->
                    RecordPhotoItem(filteredRecords, vm, state, visitFilterState, timelineInfoState)(this, index)
                }
            }
        }
    }
    // Sheets sit outside the LazyColumn so they stay open while the list scrolls. Each one closes
    // by clearing its own state.
    if (guideVisible) RecordGuideSheet(true, appSettings.aligner) { setGuideVisible(false) }
    correctionDateText?.let {
        // The saved day text is parsed back to a LocalDate for the sheet. Dismissing clears it.
        RemovalCorrectionSheet(LocalDate.parse(it), true) { correctionDateText = null }
    }
    manageId?.let {
        // Dismissing clears manageId. The index callback and vm::begin are handed over for actions
        // taken from the manager.
        AppointmentManager({ manageId = null }, it, onIndexChange, vm::begin)
    }
}

/**
 * Shows the four browse modes as a segmented pill. An animated indicator slides under the current
 * mode, taps select a mode directly, and a horizontal swipe longer than 36dp steps to the
 * neighbouring mode, clamped at both ends.
 */
@Composable
internal fun RecordsModePicker(
    mode: BrowseMode,
    modifier: Modifier,
    onMode: (BrowseMode) -> Unit
) {
    // Drag distance accumulates here across one gesture and is reset at each drag start.
    val swipeX = remember { mutableFloatStateOf(0f) }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .pointerInput(mode) {
                detectHorizontalDragGestures(
                    onDragStart = { swipeX.floatValue = 0f },
                    onDragEnd = {
                        // Swiping left moves to the next mode, right to the previous one.
                        if (abs(swipeX.floatValue) > 36.dp.toPx()) {
                            // Example: in the last mode (ordinal 3), a left swipe gives 4, which
                            // is clamped back to 3, so nothing changes. A right swipe from ordinal
                            // 0 stays at 0.
                            val next = (mode.ordinal + if (swipeX.floatValue < 0) 1 else -1)
                                .coerceIn(0, 3)
                            onMode(BrowseMode.entries[next])
                        }
                    }
                ) { change, drag ->
                    change.consume()
                    swipeX.floatValue += drag
                }
            }
    ) {
        // The width is split into four equal segments to match the four modes drawn in the Row
        // below.
        val segmentWidth = maxWidth / 4
        // The target is segment width times ordinal. For example, on a 320dp width each segment is
        // 80dp, and ordinal 2 moves the indicator to 160dp over 200ms.
        val indicatorOffset by animateDpAsState(
            targetValue = segmentWidth * mode.ordinal,
            animationSpec = tween(200),
            label = "recordsModeIndicator"
        )
        // Drawn before the Row so the labels render on top of the sliding highlight.
        Box(
            modifier = Modifier
                .offset { IntOffset(indicatorOffset.roundToPx(), 0) }
                .width(segmentWidth)
                .fillMaxHeight()
                .padding(2.dp)
                .background(MaterialTheme.colorScheme.surface, CircleShape)
        )
        Row(Modifier.fillMaxSize()) {
            BrowseMode.entries.forEach { item ->
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .clickable { onMode(item) }
                        .semantics {
                            // Each segment reports a tab role and its selected state to
                            // accessibility services.
                            selected = mode == item
                            role = Role.Tab
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        L(item.label),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }
}

@Composable
internal fun VisitFilter(selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics {
                this.selected = selected
                contentDescription = L("复诊")
                role = Role.RadioButton
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(
                    if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerLow
                    },
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painterResource(R.drawable.ic_visit_case),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (selected) Color.White else formSecondaryColor()
            )
        }
    }
}

@Composable
internal fun AngleFilter(
    target: CaptureTarget?,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Resolved outside the semantics block because stringResource must be called during
    // composition.
    val targetLabel = target?.let { stringResource(it.label()) }
    val contentColor = if (selected) Color.White else Color(0xFF8E8E93)
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics {
                this.selected = selected
                contentDescription = targetLabel ?: L("全部视图")
                role = Role.RadioButton
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(
                    if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerLow
                    },
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Only the two profile targets get a letter. Every other target shows the icon alone.
            val glyph = when (target) {
                CaptureTarget.PROFILE_LEFT -> "L"
                CaptureTarget.PROFILE_RIGHT -> "R"
                else -> null
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // With a letter present the icon shrinks from 22dp to 20dp so both fit inside the
                // 42dp circle.
                Icon(
                    painterResource(target?.icon() ?: R.drawable.ic_layers),
                    contentDescription = null,
                    modifier = Modifier.size(if (glyph == null) 22.dp else 20.dp),
                    tint = contentColor
                )
                glyph?.let {
                    Text(
                        it,
                        fontSize = 8.sp,
                        color = contentColor
                    )
                }
            }
        }
    }
}

@Composable
internal fun TimelineRail(
    item: RecordWithPhotos,
    isFirst: Boolean,
    isLast: Boolean,
    modifier: Modifier
) {
    val observationText = item.record.observationsJson
    val observations = remember(observationText) {
        // Observation JSON that fails to decode is treated as having no observations, so the rail
        // shows the plain node instead of failing.
        runCatching { RecordMetadata.decode(observationText) }
            .getOrDefault(emptyList())
    }
    // One dot per distinct category, at most three, in the order categories first appear.
    val colorIds = remember(observations) {
        observations
            .map { ObservationCategory.fromId(it.categoryId) }
            .distinct()
            .take(3)
    }
    // Tall enough for every dot plus the gaps between them.
    val nodeHeight = maxOf(14, colorIds.size * 8 + (colorIds.size - 1).coerceAtLeast(0) * 2).dp
    val connectorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopCenter
    ) {
        Canvas(Modifier.matchParentSize()) {
            val centerX = size.width / 2
            if (isFirst && isLast) return@Canvas
            drawLine(
                connectorColor,
                Offset(centerX, if (isFirst) nodeHeight.toPx() else 0f),
                Offset(centerX, if (isLast) nodeHeight.toPx() / 2 else size.height),
                strokeWidth = 2.dp.toPx()
            )
        }
        // Painted after the Canvas with the screen background, so the node hides the line wherever
        // the two overlap.
        Column(
            modifier = Modifier
                .width(16.dp)
                .heightIn(nodeHeight)
                .background(MaterialTheme.colorScheme.background)
                .then(
                    if (observations.any { it.requiresAttention }) {
                        Modifier.border(
                            1.5.dp,
                            WearOverLimitColor,
                            RoundedCornerShape(8.dp)
                        )
                    } else {
                        Modifier
                    }
                )
                .semantics {
                    contentDescription = L(if (colorIds.isEmpty()) "无标签" else "标签颜色节点")
                },
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With no categories, one larger 12dp primary dot stands in for the colored dots.
            if (colorIds.isEmpty()) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                )
            } else {
                colorIds.forEach { categoryId ->
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(categoryId.color(), CircleShape)
                    )
                }
            }
        }
    }
}

@Composable
private fun EmptyRecords(text: String) {
    Text(
        text = L(text),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
}

@Composable
internal fun RecordPhoto(
    entry: RecordWithPhotos,
    targetId: String?,
    vm: RecordsViewModel,
    busy: Boolean,
    modifier: Modifier,
    showsInfo: Boolean,
    crop: Boolean = false
) {
    val item = entry
    val model = vm
    val selectionMode = busy
    val showMeta = showsInfo
    // Prefer the photo of the requested angle, else the first angle in capture order.
    val photo = item.photos.firstOrNull { it.targetId == targetId } ?: item.photos.minByOrNull {
        // Photos whose targetId maps to no capture target rank last through Int.MAX_VALUE. A
        // record with no photos leaves photo null.
        captureTarget(it.targetId)?.ordinal ?: Int.MAX_VALUE
    }
    val fallback = MaterialTheme.colorScheme.surfaceContainerLow
    val description = recordDate(item.record.createdAt)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(fallback)
            .clickable(enabled = !selectionMode) { model.open(item.record.id) }
            .semantics { this.contentDescription = description },
        contentAlignment = Alignment.TopStart
    ) {
        if (photo != null) {
            PhotoImage(
                model.photoPath(photo.relativePath),
                L("记录照片"),
                Modifier.matchParentSize(),
                crop
            )
        } else {
            Text(
                L("暂无照片"),
                modifier = Modifier.align(Alignment.Center)
            )
        }
        if (showMeta) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f))))
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    recordDate(item.record.createdAt),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.width(8.dp))
                // Uses the current system date rather than the screen's timer clock. Examples: a
                // record from yesterday gives 1, shown as "距今 1 天". A createdAt after today gives
                // a negative count, shown as its positive value with "天后".
                val daysAgo = ChronoUnit.DAYS.between(localRecordDay(item.record.createdAt), LocalDate.now())
                Text(
                    when {
                        daysAgo == 0L -> L("今天")
                        daysAgo > 0L -> LF("距今 %d 天", daysAgo)
                        else -> LF("%d 天后", -daysAgo)
                    },
                    color = Color.White,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
fun RecordCard(
    item: RecordWithPhotos,
    vm: RecordsViewModel,
    selectionMode: Boolean
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        onClick = { vm.open(item.record.id) },
        enabled = !selectionMode,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    ) {
        Column {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The card uses the thumbnail path, unlike RecordPhoto, which loads the full
                // relativePath.
                val cover = item.photos.minByOrNull {
                    captureTarget(it.targetId)?.ordinal ?: Int.MAX_VALUE
                }
                // With no photos the image is omitted and the weighted text column takes the full
                // row width.
                if (cover != null) {
                    PhotoImage(
                        vm.photoPath(cover.thumbnailPath),
                        stringResource(R.string.record_cover),
                        Modifier
                            .size(84.dp)
                            .clip(RoundedCornerShape(14.dp))
                    )
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        recordDate(item.record.createdAt),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        stringResource(R.string.photo_count, item.photos.size),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (item.record.note.isNotBlank()) {
                        Text(
                            item.record.note,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
            // Keyed on the raw JSON so decoding reruns only when it changes. Decode failures give
            // an empty list, which hides the summary.
            val observations = remember(item.record.observationsJson) {
                runCatching { RecordMetadata.decode(item.record.observationsJson) }
                    .getOrDefault(emptyList())
            }
            if (observations.isNotEmpty()) {
                RecordTagSummary(observations, Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp))
            }
        }
    }
}

@Composable
private fun ObservationDots(records: List<RecordWithPhotos>, vertical: Boolean = false) {
    val ids = remember(records) {
        records.flatMap {
            runCatching { RecordMetadata.decode(it.record.observationsJson) }
                .getOrDefault(emptyList())
        }.map { ObservationCategory.fromId(it.categoryId) }
            .distinct()
            .take(3)
    }
    if (vertical) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            ids.forEach {
                Box(Modifier.size(5.dp).background(it.color(), CircleShape))
            }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            if (ids.isEmpty()) Box(Modifier.size(4.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
            else ids.forEach { Box(Modifier.size(5.dp).background(it.color(), CircleShape)) }
        }
    }
}
