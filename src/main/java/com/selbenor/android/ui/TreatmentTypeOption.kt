/*
 * Draws one treatment-type radio option and its label inside a row. The option is selected when
 * the state's treatment type equals the given type.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selbenor.android.R
import com.selbenor.android.domain.TreatmentType

@Composable
internal fun RowScope.TreatmentTypeOption(state: RecordsState, type: TreatmentType) {
    RadioButton(
        selected = state.treatmentType == type,
        onClick = null
    )
    Text(
        stringResource(
            if (type == TreatmentType.ALIGNER) {
                R.string.type_aligner
            } else {
                R.string.type_braces
            }
        )
    )
}
