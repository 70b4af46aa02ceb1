/*
 * Bottom sheet for choosing the earlier or the later photo of a comparison by day. A month grid
 * (CalendarItemContent) offers the days that have photos, except the other side's day; a tapped
 * day is previewed below, and "use" hands that item to onSelect.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Lucide
import com.selbenor.android.domain.ComparisonItem
import java.time.LocalDate
import java.time.YearMonth

/**
 * month and previewId are remembered without keys, so they take their values from selection only
 * on first composition. Later changes to selection do not reset them while the sheet stays shown.
 * Nothing is chosen until the button is pressed, and dismissing only calls onDismiss.
 */
@Composable
internal fun ComparisonDateSheet(
    items: List<ComparisonItem>,
    selection: ComparisonItem,
    opposite: ComparisonItem,
    chooseEarlier: Boolean,
    model: RecordsViewModel,
    onDismiss: () -> Unit,
    onSelect: (ComparisonItem) -> Unit,
) {
    // The grid opens on the month of the photo being replaced, with that photo previewed.
    val month = remember { mutableStateOf(YearMonth.from(selection.day())) }
    // Only an id is held, and the item is looked up in items again on every recomposition. If
    // items no longer contains that id, preview becomes null, the photo row disappears and the
    // button is disabled.
    val previewId = remember { mutableStateOf(selection.id) }
    val preview = items.firstOrNull { it.id == previewId.value }
    // Month arrows stay within the months that hold photos.
    val firstMonth = items.minOfOrNull { YearMonth.from(it.day()) } ?: month.value
    // With empty items both bounds fall back to the shown month, so both arrows are disabled. With
    // photos in March and May, April enables both arrows and March disables the left one.
    val lastMonth = items.maxOfOrNull { YearMonth.from(it.day()) } ?: month.value
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Text(L(if (chooseEarlier) "选择较早照片" else "选择较晚照片"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The comparison is strict, so the arrow turns off on reaching firstMonth.
                    // Months in between that have no photos can still be stepped through.
                    IconButton(onClick = { month.value = month.value.minusMonths(1) }, enabled = month.value > firstMonth) {
                        Icon(Lucide.ChevronLeft, L("上个月"))
                    }
                    Text(localizedMonth(month.value), Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                    IconButton(onClick = { month.value = month.value.plusMonths(1) }, enabled = month.value < lastMonth) {
                        Icon(Lucide.ChevronRight, L("下个月"))
                    }
                }
            }
            item { CalendarItemContent(month, items, opposite, preview, previewId) }
            // The preview row is added to the list only while preview is non-null.
            preview?.let { shown ->
                item {
                    PhotoImage(
                        model.photoPath(shown.photo.relativePath),
                        comparisonDate(shown),
                        Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp)),
                        crop = true,
                    )
                }
            }
            item {
                // The button is disabled while preview is null, and the let also keeps onSelect
                // from ever receiving null.
                Button(onClick = { preview?.let(onSelect) }, enabled = preview != null, modifier = Modifier.fillMaxWidth()) {
                    Text(L("使用这张照片"))
                }
            }
        }
    }
}

/**
 * One day of the comparison calendar: days without a choosable photo are dimmed, and the other
 * side's day carries a dot.
 */
@Composable
internal fun DayCellContent(day: Int, date: LocalDate, other: ComparisonItem, interactive: Boolean) {
    // fillMaxSize centres the number in whatever cell size the grid gives.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Days that are not interactive keep the current content colour at alpha 0.38 and normal
        // weight. Interactive days use full alpha and bold.
        Text(
            day.toString(),
            color = LocalContentColor.current.copy(alpha = if (interactive) 1f else .38f),
            fontWeight = if (interactive) FontWeight.Bold else FontWeight.Normal,
        )
        // The dot does not depend on interactive. It compares whole dates, so it marks only
        // other's exact day, not the same day number in another month.
        if (date == other.day()) Box(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp).size(4.dp)
                .background(MaterialTheme.colorScheme.primary, CircleShape)
        )
    }
}
