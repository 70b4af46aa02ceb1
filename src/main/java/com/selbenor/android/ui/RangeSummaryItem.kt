/*
 * Shows a summary of the photos chosen for a timelapse, with the count and the estimated video
 * length, and a small note under the section.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbenor.android.domain.ComparisonItem
import com.selbenor.android.domain.TimelapseOptions

@Composable
internal fun LazyItemScope.RangeSummaryItem(
    range: List<ComparisonItem>,
    options: TimelapseOptions
) {
    TimelapseSection(null) {
        TimelapseInfo("包含照片", range.size.toString())
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        // The length comes from options.duration for the photo count and is shown to one decimal
        // place.
        TimelapseInfo("视频时长", LF("约 %.1f 秒", options.duration(range.size)))
    }
    Text(
        L("视频里的日期随每张照片一起变化。原始照片不会被改动。"),
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
