/*
 * Draws the tools header for one comparison pair inside a lazy list: a weighted label, then two
 * text buttons that each open an anchored dropdown. All state lives in MutableState flags and
 * snapshot maps passed in by the caller. A click sets its flag true, the dropdown reads that flag
 * as expanded, and dismissal sets it false. Menu contents go to ComparisonMenuItems and
 * ComparisonGuideMenuItems, which receive the same flags and maps, so open state and guide poses
 * are shared with the rest of the screen.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ComparisonGuide
import com.selbenor.android.domain.ComparisonItem

// Header row of the comparison list: a label, the adjust menu and the guide menu.
internal class ComparisonToolbar(
    private val adjustingState: MutableState<Boolean>,
    private val pair: Pair<ComparisonItem, ComparisonItem>,
    private val vm: RecordsViewModel,
    private val target: CaptureTarget,
    private val access: ProAccess,
    private val guidesState: MutableState<Boolean>,
    private val selection: ComparisonSelection,
    private val guideState: MutableState<ComparisonGuide>,
    private val linkedState: MutableState<Boolean>,
    private val canShowRuler: Boolean,
    private val positions: SnapshotStateMap<Pair<ComparisonGuide, String>, GuidePose>,
    private val shared: SnapshotStateMap<ComparisonGuide, GuidePose>,
) {
    /**
     * Called from lazy list item content with its LazyItemScope; the scope argument itself is
     * never read.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the label all the width the buttons leave, so both buttons sit at
            // the row's end and a long label is narrowed instead of pushing them out.
            Text(
                text = L("\u67e5\u770b\u5de5\u5177"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The button and its DropdownMenu share one Box so the menu is positioned relative to
            // the button that opens it.
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(onClick = { adjustingState.value = true }) {
                    Icon(Icons.Default.Tune, null)
                    Spacer(Modifier.width(4.dp))
                    Text(L("调整"))
                }
                DropdownMenu(
                    expanded = adjustingState.value,
                    onDismissRequest = { adjustingState.value = false },
                ) {
                    // The items also receive adjustingState, the same flag that keeps this menu
                    // expanded.
                    ComparisonMenuItems(pair, vm, target, access, adjustingState)
                }
            }
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(onClick = { guidesState.value = true }) {
                    Icon(Icons.Default.Layers, null)
                    Spacer(Modifier.width(4.dp))
                    Text(L("辅助标记"))
                }
                // The guide menu's width is held between 224 and 300 dp, and it uses a rounded,
                // outlined container instead of the default look the adjust menu keeps.
                DropdownMenu(
                    modifier = Modifier.widthIn(min = 224.dp, max = 300.dp),
                    expanded = guidesState.value,
                    onDismissRequest = { guidesState.value = false },
                    shape = RoundedCornerShape(24.dp),
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    // The items get the guide selection, the linked flag, both pose maps and
                    // guidesState, so choices made here show up wherever the caller reads that
                    // state.
                    ComparisonGuideMenuContent(
                        access,
                        selection,
                        pair,
                        guideState,
                        linkedState,
                        canShowRuler,
                        guidesState,
                        positions,
                        shared,
                    )
                }
            }
        }
    }
}
