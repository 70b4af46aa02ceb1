/*
 * Builds the menu entries for the guide lines shown while comparing two items: one selectable
 * entry per guide kind, then, when a guide is active, actions to toggle linking, reset the guide,
 * and turn guides off. Every action first sets guidesState to false, and all actions except
 * closing are gated on access.require(). Guide poses live in two maps: shared is keyed by guide
 * alone and used while linked, and positions is keyed by guide and item id and used while
 * unlinked. The link toggle copies poses between the two maps before it flips linkedState.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.domain.ComparisonGuide
import com.selbenor.android.domain.ComparisonItem

/**
 * Fixes the order of the menu entries and the set of guides whose poses are copied when linking is
 * toggled.
 */
private val guideValues = listOf(
    ComparisonGuide.VERTICAL,
    ComparisonGuide.HORIZONTAL,
    ComparisonGuide.CROSS,
    ComparisonGuide.RULER,
)

@Composable
internal fun ColumnScope.ComparisonGuideMenuContent(
    access: ProAccess,
    selection: ComparisonSelection,
    pair: Pair<ComparisonItem, ComparisonItem>,
    guideState: MutableState<ComparisonGuide>,
    linkedState: MutableState<Boolean>,
    canShowRuler: Boolean,
    guidesState: MutableState<Boolean>,
    positions: SnapshotStateMap<Pair<ComparisonGuide, String>, GuidePose>,
    shared: SnapshotStateMap<ComparisonGuide, GuidePose>,
) {
    // When canShowRuler is false the ruler entry is dropped, so three entries are shown instead of
    // four.
    guideValues.filter { canShowRuler || it != ComparisonGuide.RULER }.forEach { value ->
        val label = when (value) {
            ComparisonGuide.VERTICAL -> "垂直辅助线"
            ComparisonGuide.HORIZONTAL -> "水平辅助线"
            ComparisonGuide.CROSS -> "十字辅助线"
            else -> value.label
        }
        ComparisonGuideMenuItem(
            label = label,
            icon = when (value) {
                ComparisonGuide.VERTICAL, ComparisonGuide.HORIZONTAL -> R.drawable.ic_swap
                ComparisonGuide.CROSS -> R.drawable.ic_add
                else -> R.drawable.ic_ruler
            },
            selected = guideState.value == value,
            rotation = if (value == ComparisonGuide.VERTICAL) 90f else 0f,
            onClick = remember(access, guideState, value) {
                {
                    guidesState.value = false
                    // The menu closes even when access.require() returns false, but the selection
                    // changes only when it returns true.
                    if (access.require()) guideState.value = value
                }
            },
        )
    }
    // With no guide active, the linking, reset and close actions are not shown.
    if (guideState.value == ComparisonGuide.OFF) return
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
    ComparisonGuideMenuItem(
        label = if (linkedState.value) "关闭联动辅助线" else "联动辅助线",
        icon = R.drawable.ic_link,
        selected = linkedState.value,
        onClick = remember(access, selection, pair, guideState, linkedState) {
            {
                guidesState.value = false
                if (access.require()) {
                    // The item picked by selection.reversed supplies the pose that is copied.
                    val reference = if (selection.reversed) pair.second else pair.first
                    // Carry the current poses over to the storage used once linking is toggled.
                    guideValues.forEach { guide ->
                        val value = comparisonPose(shared, positions, guideState, linkedState, reference, guide)
                        // linkedState still holds its old value here: when linked, the pose is
                        // written under both item ids, and when unlinked, the reference item's
                        // pose becomes the shared one.
                        if (linkedState.value) {
                            positions[guide to pair.first.id] = value
                            positions[guide to pair.second.id] = value
                        } else {
                            shared[guide] = value
                        }
                    }
                    linkedState.value = !linkedState.value
                }
            }
        },
    )
    ComparisonGuideMenuItem(
        label = if (guideState.value == ComparisonGuide.RULER) "复位刻度尺" else "辅助线回到中央",
        icon = R.drawable.ic_crosshair,
        onClick = remember(access, linkedState, guideState, pair) {
            {
                guidesState.value = false
                if (access.require()) {
                    // Drops the current guide's stored pose from whichever map the current link
                    // mode reads, covering both items when unlinked.
                    if (linkedState.value) shared.remove(guideState.value)
                    else {
                        positions.remove(guideState.value to pair.first.id)
                        positions.remove(guideState.value to pair.second.id)
                    }
                }
            }
        },
    )
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
    ComparisonGuideMenuItem(
        label = "关闭辅助线",
        icon = R.drawable.ic_close,
        destructive = true,
        onClick = remember(guideState) {
            {
                // Closing skips access.require(), so guides can always be turned off.
                guideState.value = ComparisonGuide.OFF
                guidesState.value = false
            }
        },
    )
}
