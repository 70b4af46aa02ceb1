/*
 * Shows the primary-colored "generate" label, dimmed to signal that generating needs a range of
 * items.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.ComparisonItem

@Composable
fun GenerateLabel(range: List<ComparisonItem>) {
    Text(
        L("生成"),
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = if (range.size >= 2) 1f else 0.35f),
    )
}
