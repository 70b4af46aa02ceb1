/*
 * Shows the two compared items side by side, one ComparisonPanel each, with both panels reading
 * and writing one set of guide state held by the caller. For each item, the pose comes from
 * pose(), which uses the shared and per-item pose maps, the active guide and the link flag. With
 * pro access, pose changes from the panel go back through move() with those same maps and states.
 * The caller owns all four state holders, so changes made here show up wherever else they are
 * read.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ComparisonGuide
import com.selbenor.android.domain.ComparisonItem

// Side-by-side panels for the earlier and the later item of the compared pair.
@Composable
internal fun LazyItemScope.ComparisonRowContent(
    first: ComparisonItem,
    second: ComparisonItem,
    pair: Pair<ComparisonItem, ComparisonItem>,
    target: CaptureTarget,
    model: RecordsViewModel,
    access: ProAccess,
    linkedState: MutableState<Boolean>,
    guideState: MutableState<ComparisonGuide>,
    shared: SnapshotStateMap<ComparisonGuide, GuidePose>,
    positions: SnapshotStateMap<Pair<ComparisonGuide, String>, GuidePose>,
) {
    // Each panel uses weight(1f), so the two split the row's width equally after the 8dp gap. The
    // title is "较早" only when an item's id equals pair.first.id. If first and second share that
    // id, both panels get that title.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier,
        verticalAlignment = Alignment.Top,
        content = {
            listOf(first, second).forEach { item ->
                ComparisonPanel(
                    item = item,
                    title = if (item.id == pair.first.id) "较早" else "较新",
                    target = target,
                    model = model,
                    guide = guideState.value,
                    pose = comparisonPose(
                        shared = shared,
                        positions = positions,
                        item = item,
                        guide = guideState,
                        linked = linkedState,
                    ),
                    // Guides can only be moved with pro access.
                    onPose = if (access.enabled) {
                        // Keyed on linkedState, guideState and item, so the panel gets the same
                        // lambda across recompositions until one of those changes.
                        remember<(GuidePose) -> Unit>(linkedState, guideState, item) {
                            {
                                // move() gets the same maps and states that pose() reads above, so
                                // reads and writes use one store.
                                comparisonScreenMove(
                                    shared = shared,
                                    positions = positions,
                                    item = item,
                                    linked = linkedState,
                                    guide = guideState,
                                    pose = it,
                                )
                            }
                        }
                    } else {
                        // Without pro access, the panel still gets its computed pose but no
                        // callback to change it.
                        null
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        },
    )
}
