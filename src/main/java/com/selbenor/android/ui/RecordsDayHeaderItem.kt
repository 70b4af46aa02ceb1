/*
 * Builds the header row shown above the selected day's entries. The left column holds a localized
 * date title and a line with the day's entry count. The button on the right starts a new record
 * for that date through the view model. All inputs are fixed when the item is constructed, and
 * each composition of invoke reads them again.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/** Selected-day header, including the day's record/visit count. */
internal class RecordsDayHeaderItem(
    private val vm: RecordsViewModel,
    private val selected: java.time.LocalDate,
    private val state: RecordsState,
    private val today: java.time.LocalDate,
    private val dateRecords: List<com.selbenor.android.data.RecordWithPhotos>,
    private val selectedVisits: List<com.selbenor.android.data.Appointment>,
) {
    @Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        val date = selected
        val appLocale = java.util.Locale.forLanguageTag(AppLanguage.code())
        // Language codes starting with "zh" use a fixed month/day/weekday pattern; any other code
        // uses the medium localized date style in the app's locale.
        val dayTitle = date.format(
            if (AppLanguage.code().startsWith("zh")) java.time.format.DateTimeFormatter.ofPattern("M月d日 EEEE", appLocale)
            else java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM).withLocale(appLocale),
        )
        // The weight(1f) column takes all the width left over, so the button stays pinned at the
        // row's end.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(dayTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // dateRecords is counted as given, while visits are filtered by parsing their ISO
                // date string. For example, 2 records plus 1 of 3 visits on this day gives 3. A
                // visit date that is not in ISO form makes parse throw.
                val selectedCount = dateRecords.size + selectedVisits.count { java.time.LocalDate.parse(it.date) == date }
                Text(
                    if (selectedCount == 0) L("当天还没有记录")
                    else LF("%lld 条记录", selectedCount),
                    color = formSecondaryColor(),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Start a record for the selected day; enabled only up to today.
            TextButton(
                onClick = { vm.beginAtDate(date, true) },
                enabled = !state.busy && date <= today,
            ) { Text(L("记录这一天")) }
        }
    }
}
