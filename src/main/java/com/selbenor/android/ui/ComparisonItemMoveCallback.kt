/*
 * Wraps comparisonScreenMove as a (GuidePose) -> Unit callback bound to one comparison item, so a
 * caller can report a new pose without holding the shared maps and flags.
 */
package com.selbenor.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selbenor.android.domain.ComparisonGuide
import com.selbenor.android.domain.ComparisonItem

internal class ComparisonItemMoveCallback(
    private val item: ComparisonItem,
    private val shared: SnapshotStateMap<ComparisonGuide, GuidePose>,
    private val positions: SnapshotStateMap<Pair<ComparisonGuide, String>, GuidePose>,
    private val linkedState: MutableState<Boolean>,
    private val guideState: MutableState<ComparisonGuide>,
) : (GuidePose) -> Unit {
    override fun invoke(pose: GuidePose) {
        // The bound item and state are forwarded unchanged, with only the incoming pose varying
        // per call.
        comparisonScreenMove(shared, positions, linkedState, guideState, item, pose)
    }
}
