/*
 * Draws a Sunday-first month grid: a row of weekday labels, then rows of seven cells in which each
 * day of the month can select that day's items for preview. Clicking a day writes an id into
 * previewId, and the cell matching preview's day is highlighted.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.ComparisonItem
import java.time.YearMonth

@Composable
internal fun CalendarSurfaceContent(
    month: MutableState<YearMonth>,
    items: kotlin.collections.List<ComparisonItem>,
    other: ComparisonItem,
    preview: ComparisonItem?,
    previewId: androidx.compose.runtime.MutableState<String>
) {
    androidx.compose.foundation.layout.Column(modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start) {
      Row(verticalAlignment = Alignment.Top) {
        // Each label gets an equal weight, so the columns line up with the seven weighted cells of
        // each week row.
        calendarWeekdays().forEach {
          androidx.compose.material3.Text(text = it,
              textAlign = TextAlign.Center,
              modifier = Modifier.weight(1f))
        }
      }
      // Weeks start on Sunday: number of blank cells before the 1st of the month
      val leading = (month.value.atDay(1).dayOfWeek.value % 7)
      // Cell count rounded up to whole weeks
      val total = (leading + month.value.lengthOfMonth() + 6) / 7 * 7
      // Example: 1st on a Wednesday (value 3) with 31 days gives leading 3 and total (3+31+6)/7*7
      // = 35, so five rows.
      for (row in 0 until total step 7) {
        androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top) {
          (row until row + 7).forEach { cell ->
            val day = (cell - leading + 1)
            // Cells before the 1st or past the last day become spacers of the same 48dp height, so
            // every row keeps seven equal columns; cell 0 with leading 3 maps to day -2.
            if ((day !in ((1..month.value.lengthOfMonth())))) {
              androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f).height(height = 48.dp))

            } else {
              val date = month.value.atDay(day)
              val dayItems = items.filter { it -> (it.day() == date) }
              // A day is clickable only when it has items and is not the day of other.
              val interactive = (dayItems.isNotEmpty() && (date != other.day()))
              // The click lambda is remembered with the filtered list as its key; lists compare by
              // content, so it is rebuilt only when that day's items change.
              androidx.compose.material3.Surface(onClick = remember(dayItems) {
                    {
                        // When several items share the day, only the first one's id is written.
                        dayItems.firstOrNull()?.let { first ->
                            previewId.value = first.id
                        }
                    }
                },
                  enabled = interactive,
                  shape = RoundedCornerShape(8.dp),
                  color = (if (preview?.day() == date) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerLow),
                  modifier = Modifier.weight(1f).height(height = 48.dp)) {
                // Receives the day number, its date, other and the interactive flag.
                DayCellContent(day,
                    date,
                    other,
                    interactive)
              }

            }
          }
        }
      }
    }
}
