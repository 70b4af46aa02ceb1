/*
 * Saves the chosen treatment type together with its day count.
 */
package com.selbenor.android.ui

import com.selbenor.android.domain.TreatmentType

internal fun RecordsViewModel.changeTreatment(
    type: TreatmentType,
    days: Int
) {
    treatment.save(type, days)
}
