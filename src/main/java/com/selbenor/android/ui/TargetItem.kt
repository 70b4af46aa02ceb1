/*
 * Renders one lazy-list tile per capture target, looking the target up by index and deriving
 * selection, photo progress and enabled state from the session and records state on each
 * composition.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.CaptureSession
import com.selbenor.android.domain.CaptureTarget

private class TargetItem(
    private val items: List<CaptureTarget>,
    private val session: CaptureSession,
    private val state: RecordsState,
    private val vm: RecordsViewModel,
) {
    /**
     * One tile per capture target. The whole tile is the click target, marked
     * selected for the session's current target, shows whether the active
     * record already has a photo for it, and is disabled while busy.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val target = items[index]
        val selected = session.current == target
        val active = state.active
        // True only when there is an active record with a photo whose targetId equals this
        // target's stableId; with no active record it is false.
        val progress = active?.photos?.any { it.targetId == target.stableId } == true
        val enabled = !state.busy
        // A click only calls the view model's openTarget, and does nothing while the Surface is
        // disabled.
        Surface(
            onClick = { vm.selectTarget(target) },
            modifier = Modifier
                .width(90.dp)
                .semantics { this.selected = selected },
            color = Color.Transparent,
            enabled = enabled,
        ) {
            // Selection and progress are passed to the content, while the enabled flag applies
            // only to the Surface.
            TargetContent(selected, target, progress)
        }
    }
}
