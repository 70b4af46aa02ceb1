package com.selbenor.android.ui

import com.selbenor.android.domain.CaptureTarget

/**
 * Selects a capture target by its stable id and clears both the earlier and later picks.
 */
private class ComparisonAngleSelect(
    private val selection: ComparisonSelection,
    private val angle: CaptureTarget,
) : () -> Unit {

    override fun invoke() {
        selection.targetId = angle.stableId
        selection.earlierId = null
        selection.laterId = null
    }
}
