/*
 * Renders the AngleFilter entry for no target. It shows as selected when selectedTarget yields
 * null, and clicking it stores null through setSelectedTarget.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AngleFilterItem(
    private val targetId: MutableState<String?>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        val isSelected = targetId.value == null
        AngleFilter(null, isSelected, { targetId.value = null })
    }
}
