/*
 * Shows a text label in a row that names the treatment type held in the screen state.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.selbenor.android.R
import com.selbenor.android.domain.TreatmentType

@Composable
fun RowScope.TreatmentTypeLabel(state: RecordsState) {
    // This is an identity check: ALIGNER picks the aligner string, and any other value falls back
    // to braces.
    val value = if (state.treatmentType === TreatmentType.ALIGNER) R.string.type_aligner else R.string.type_braces
    Text(
        text = stringResource(value)
    )
}
