/*
 * Draws a month calendar as one lazy-list item: the class is itself a composable LazyItemScope
 * lambda, so the owner passes an instance straight to an item slot. Every field is a read-only
 * input for this composition, and the three MutableState holders are the only outputs. Month
 * arrows write a YearMonth string to monthText, a day tap writes an ISO date string to
 * selectedText, and both info controls set showGuide. Each cell combines byDay records,
 * completedDays wear status and selectedVisits appointments into a ring, highlight, dots and a
 * visit icon.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selbenor.android.R
import com.selbenor.android.data.AppSettings
import com.selbenor.android.data.Appointment
import com.selbenor.android.data.RecordMetadata
import com.selbenor.android.data.RecordWithPhotos
import com.selbenor.android.domain.ObservationCategory
import com.selbenor.android.domain.RemovalStatus
import com.selbenor.android.domain.calendarCells

import java.time.LocalDate
import java.time.YearMonth

// Month header, legend row and calendar grid shown at the top of the records list.
internal class CalendarItemContent(
    private val showGuide: MutableState<Boolean>,
    private val month: YearMonth,
    private val monthText: MutableState<String>,
    private val settings: AppSettings,
    private val completedDays: Map<LocalDate, RemovalStatus>,
    private val byDay: Map<LocalDate, List<RecordWithPhotos>>,
    private val selectedVisits: List<Appointment>,
    private val selected: LocalDate?,
    private val selectedText: MutableState<String>,
    private val today: LocalDate,
) {
    /**
     * Runs once per composition of the list item, top to bottom: header, legend, weekday labels,
     * week rows, then divider.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The header row lays out the two arrow buttons around the month title, which takes the
        // leftover width through weight.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The month is not changed here. The previous month is written as text, so January
            // 2024 becomes "2023-12", and any reaction is left to whoever reads monthText.
            TextButton(
                onClick = { monthText.value = month.minusMonths(1).toString() },
                modifier = Modifier.semantics { contentDescription = L("上个月") },
            ) { Text("‹") }
            // With weight 1f the title absorbs all width the two buttons leave, so it stays
            // centred between them.
            Text(
                localizedMonth(month),
                Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            // This mirrors the previous-month button. December 2024 writes "2025-01", since
            // plusMonths rolls the year over.
            TextButton(
                onClick = { monthText.value = month.plusMonths(1).toString() },
                modifier = Modifier.semantics { contentDescription = L("下个月") },
            ) { Text("›") }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In aligner mode the legend row becomes a count of days whose status is not
            // overLimit. With three entries in completedDays and one of them over the limit, it
            // shows 2. Days absent from the map are not counted.
            if (settings.aligner) {
                Text(
                    LF("本月达标 %d 天", completedDays.values.count { !it.overLimit }),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            } else {
                // Without aligner mode this slot holds a static legend label instead of a count.
                Text(
                    L("图例"),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Both this button and the help row below only raise the same showGuide flag, so they
            // open one shared guide.
            RecordInfoButton(onClick = { showGuide.value = true })
        }
        // The help row is always passed true here and routes its action to the same showGuide
        // flag.
        RecordFirstHelp(true) { showGuide.value = true }
        Spacer(
            Modifier.height(16.dp),
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each weekday label gets weight 1f, like every day cell, so the header columns line
            // up with the grid beneath.
            calendarWeekdays().forEach { day ->
                Text(
                    day,
                    Modifier.weight(1f),
                    color = formSecondaryColor(),
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The cells are cut into rows of seven. A null entry still gets a weighted Box, so it
        // takes up its column while drawing nothing.
        calendarCells(month).chunked(7).forEach { week ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The 62dp minimum height keeps rows even whether or not a cell shows the marker
                // row under the day number.
                week.forEach { date ->
                    Box(
                        Modifier.weight(
                            1f,
                        ).heightIn(min = 62.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Null cells stop here and stay empty; everything below needs a real date.
                        if (date != null) {
                            // orEmpty turns a day missing from byDay into an empty list, so the
                            // checks below never meet null.
                            val dayRecords = byDay[date].orEmpty()
                            // A day counts as having a record if it has stored records or a
                            // matching appointment. LocalDate.parse expects ISO text such as
                            // "2024-03-05" and throws on anything else.
                            val hasRecord = dayRecords.isNotEmpty() ||
                                selectedVisits.any { LocalDate.parse(it.date) == date }
                            // A null selected matches no date, so then no cell is highlighted.
                            val isSelected = date == selected
                            // Null means no wear status for this day; it hides the ring and the
                            // wear part of the description.
                            val status = completedDays[date]
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The tappable area is a 48dp box. A tap writes the date's ISO
                                // form, such as "2024-03-05", to selectedText.
                                Box(
                                    Modifier.size(48.dp)
                                        .clickable { selectedText.value = date.toString() }
                                        .semantics {
                                            // The spoken description is built from the date, the
                                            // record flag and, only when a status exists, whether
                                            // wear met the limit. This gives screen readers what
                                            // the ring and dots show.
                                            contentDescription = buildString {
                                                append(localizedDate(date))
                                                append(", ")
                                                append(L(if (hasRecord) "有记录" else "无记录"))
                                                status?.let {
                                                    append(", ")
                                                    append(L(if (it.overLimit) "佩戴未达标" else "佩戴达标"))
                                                }
                                            }
                                            // Exposing selection and the button role lets
                                            // accessibility services announce the chosen day and
                                            // that the cell can be tapped.
                                            selected = isSelected
                                            role = Role.Button
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Box stacks its children in order, so the 40dp ring is drawn
                                    // first, the 31dp highlight over it, and the number on top. An
                                    // over-limit day shows a full ring in WearOverLimitColor.
                                    // Otherwise progress is clamped to at least 0.08, so 0.02
                                    // draws as 0.08 and stays visible, while 0.5 draws as 0.5.
                                    if (status != null) {
                                        WearProgressRing(
                                            progress = if (status.overLimit) 1f else status.wearProgress.coerceAtLeast(
                                                0.08f
                                            ),
                                            color = if (status.overLimit) WearOverLimitColor else MaterialTheme.colorScheme.primary,
                                            trackColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                                alpha =
                                                    0.14f,
                                            ),
                                            strokeWidth = 3.dp,
                                            modifier = Modifier.size(40.dp),
                                        )
                                    }
                                    // When a day is both selected and today, selection wins and
                                    // gets the solid fill. Today alone gets a 14% tint of primary.
                                    if (isSelected || date == today) {
                                        Box(
                                            Modifier.size(31.dp).background(
                                                color = if (isSelected) {
                                                    MaterialTheme.colorScheme.primary
                                                } else {
                                                    MaterialTheme.colorScheme.primary.copy(
                                                        alpha = 0.14f,
                                                    )
                                                },
                                                shape = CircleShape,
                                            ),
                                        )
                                    }
                                    // On the solid selected fill the number switches to onPrimary
                                    // for contrast. Both selected and today render bold.
                                    Text(
                                        text = date.dayOfMonth.toString(),
                                        color = if (isSelected) {
                                            MaterialTheme.colorScheme.onPrimary
                                        } else {
                                            MaterialTheme.colorScheme.onSurface
                                        },
                                        fontWeight = if (isSelected || date == today) {
                                            FontWeight.Bold
                                        } else {
                                            FontWeight.Normal
                                        },
                                    )
                                }
                                // The marker row is spaced 3dp apart and may be empty when a day
                                // has neither records nor visits.
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The dot is in the over-limit colour if any observation in
                                    // any of the day's records requires attention, and in primary
                                    // otherwise.
                                    if (dayRecords.isNotEmpty()) {
                                        val alert = dayRecords.any { record ->
                                            RecordMetadata.decode(record.record.observationsJson)
                                                .any { it.requiresAttention }
                                        }
                                        Box(
                                            Modifier.size(4.dp).background(
                                                if (alert) {
                                                    WearOverLimitColor
                                                } else {
                                                    MaterialTheme.colorScheme.primary
                                                },
                                                CircleShape,
                                            ),
                                        )
                                        // All observations of the day are flattened and mapped to
                                        // categories. After de-duplication only the first three in
                                        // order are kept, so categories A, B, A, C, D draw chips
                                        // for A, B and C.
                                        dayRecords.flatMap { record ->
                                            RecordMetadata.decode(record.record.observationsJson)
                                        }.map { ObservationCategory.fromId(it.categoryId) }
                                            .distinct()
                                            .take(3)
                                            .forEach { category ->
                                                Box(
                                                    Modifier.size(7.dp, 3.dp).background(
                                                        category.color(),
                                                        CircleShape,
                                                    ),
                                                )
                                            }
                                    }
                                    // The same ISO date match as in hasRecord decides whether this
                                    // day shows the visit icon.
                                    if (selectedVisits.any { LocalDate.parse(it.date) == date }) {
                                        Icon(
                                            painter = painterResource(R.drawable.ic_visit_case),
                                            contentDescription = L("复诊记录"),
                                            modifier = Modifier.size(10.dp),
                                            tint = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The divider with 18dp top padding closes the calendar block off from the list items that
        // follow it.
        HorizontalDivider(
            modifier = Modifier.padding(top = 18.dp),
            color = formDividerColor(),
        )
    }
}
