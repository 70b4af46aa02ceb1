/*
 * Draws one row of a comparison list by calling a ComparisonPanel for the item at a lazy-list
 * index. Every row gets the same guide, link-flag and pose-map state objects, and a link action
 * only when access is enabled.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ComparisonGuide
import com.selbenor.android.domain.ComparisonItem

internal class ComparisonItemContent(
    private val items: List<ComparisonItem>,
    private val pair: Pair<ComparisonItem, ComparisonItem>,
    private val target: CaptureTarget,
    private val vm: RecordsViewModel,
    private val access: ProAccess,
    private val linkedDelegate: MutableState<Boolean>,
    private val guideDelegate: MutableState<ComparisonGuide>,
    private val shared: SnapshotStateMap<ComparisonGuide, GuidePose>,
    private val positions: SnapshotStateMap<Pair<ComparisonGuide, String>, GuidePose>,
) {
    // The first item of the pair is labelled as the earlier record, the other as the newer one.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val item = items[index]
        // Labels are chosen by matching ids, so any item whose id differs from the pair's first
        // gets the newer label, even one outside the pair. The remembered link action is rebuilt
        // when the item or either state holder changes.
        ComparisonPanel(item, if (item.id == pair.first.id) "较早" else "较新", target, vm, guideDelegate.value, comparisonPose(shared, positions, guideDelegate, linkedDelegate, item), if (access.enabled) remember(linkedDelegate, guideDelegate, item) { ComparisonItemMoveCallback(item, shared, positions, linkedDelegate, guideDelegate) } else null)
    }
}
