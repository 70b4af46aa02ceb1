/*
 * Wraps the month calendar in a rounded card for use as an item in a lazy list, forwarding every
 * argument unchanged.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.ComparisonItem
import java.time.YearMonth

@Composable
internal fun LazyItemScope.CalendarItemContent(
    month: MutableState<YearMonth>,
    items: kotlin.collections.List<ComparisonItem>,
    other: ComparisonItem,
    preview: ComparisonItem?,
    previewId: androidx.compose.runtime.MutableState<String>
) {
    // The 18dp corners and surface color frame the grid; CalendarSurfaceContent adds its own 8dp
    // inner padding.
    Surface(shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface) {
      // The shared month and previewId states are passed through, so clicks inside the grid write
      // to the caller's previewId.
      CalendarSurfaceContent(month,
          items,
          other,
          preview,
          previewId)
    }

}
