/*
 * Draws a horizontal row of filter chips that share one selected-id state: an "all" chip, a visits
 * chip, then one chip per CaptureTarget; each chip is active when the state holds its id, and a
 * click writes that id.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.CaptureTarget

@Composable
internal fun RecordsSectionRow(
    sectionGap: Dp,
    targetIdState: MutableState<String?>,
) {
    LazyRow(
        modifier = Modifier.padding(bottom = sectionGap),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        item { AngleFilterItem(targetIdState)(this) }
        item {
            // The visits chip is matched by a fixed literal id.
            val activeState = targetIdState.value == "visits-only"
            val onClick = remember(targetIdState) { { targetIdState.value = "visits-only" } }
            VisitFilter(activeState, onClick)
        }
        // Items are keyed by stableId, the same id the chip writes and compares.
        items(CaptureTarget.entries, key = { it.stableId }) { target ->
            val activeState = targetIdState.value == target.stableId
            // Keying remember on target keeps each chip's cached lambda writing its own id.
            val onClick = remember(targetIdState, target) { { targetIdState.value = target.stableId } }
            AngleFilter(target, activeState, onClick)
        }
    }
}
