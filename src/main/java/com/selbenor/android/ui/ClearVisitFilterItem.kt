/*
 * Shows a full-width, rounded, tappable surface. Clicking it passes an empty string to
 * setShowVisits, not a visit id as the select actions do.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ClearVisitFilterItem(
    private val showVisits: MutableState<String>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The fill is the theme's primary colour at 7% alpha, a faint tint, and the inner content
        // is the shared ComposableSingletonsRecordsScreen.lambda1.
        Surface(
            onClick = { setShowVisits(showVisits, "") }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f),
            content = ComposableSingletonsRecordsScreen.lambda1,
        )
    }
}
