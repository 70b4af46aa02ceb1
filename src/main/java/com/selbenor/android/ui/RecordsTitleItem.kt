/*
 * Renders the bold records heading as a lazy-list item, with the space below it set by the
 * sectionGap given at construction.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class RecordsTitleItem(
    private val sectionGap: Float,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // sectionGap is a plain Float that is turned into dp here, so 16f gives 16.dp of bottom
        // padding under the heading.
        Text(
            L("记录"),
            Modifier.padding(bottom = sectionGap.dp),
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Bold,
        )
    }
}
