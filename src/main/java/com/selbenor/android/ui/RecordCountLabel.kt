/*
 * Shows inside a row how many photos a record holds out of a given total, using the
 * capture_fraction string resource.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.selbenor.android.R
import com.selbenor.android.data.RecordWithPhotos

@Composable
fun RowScope.RecordCountLabel(record: RecordWithPhotos, total: Int) {
    // The photo count fills the first format argument and total the second.
    Text(
        text = stringResource(
            R.string.capture_fraction,
            Integer.valueOf(record.photos.size),
            Integer.valueOf(total)
        ),
        color = formSecondaryColor()
    )
}
