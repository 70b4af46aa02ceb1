/*
 * Shows a record's createdAt timestamp as a large bold heading in a lazy list item, using
 * dateTitle for the text and the theme's displaySmall style.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.selbenor.android.data.RecordWithPhotos

@Composable
internal fun LazyItemScope.RecordDetailTitleItem(record: RecordWithPhotos) {
    Text(
        recordDate(record.record.createdAt),
        style = MaterialTheme.typography.displaySmall,
        fontWeight = FontWeight.Bold
    )
}
