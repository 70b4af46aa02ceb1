/*
 * Draws one comparison entry: two photos stacked in a rounded box sized to the target's aspect
 * ratio, with a guide overlay and two date badges on top and a slider below. In WIPE mode the
 * photos are split by a vertical reveal line; in other modes the upper photo is blended over the
 * base by opacity. The slider writes into the same ComparisonSelection that the draw lambdas read,
 * so dragging it changes the split or the blend. The guide pose is read through guidePose and
 * written through move, both using the shared and positions snapshot maps together with linked,
 * guide and first.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ComparisonGuide
import com.selbenor.android.domain.ComparisonItem
import com.selbenor.android.domain.ComparisonMode

/**
 * Because this runs in a LazyItemScope, the box and the slider are emitted as siblings in the
 * item's layout. first and second set the drawing order, and pair.first is used only to choose
 * each badge's label.
 */
@Composable
internal fun LazyItemScope.ComparisonOverlayPanel(
    model: RecordsViewModel,
    target: CaptureTarget,
    pair: Pair<ComparisonItem, ComparisonItem>,
    selection: ComparisonSelection,
    linked: MutableState<Boolean>,
    shared: SnapshotStateMap<ComparisonGuide, GuidePose>,
    positions: SnapshotStateMap<Pair<ComparisonGuide, String>, GuidePose>,
    guide: MutableState<ComparisonGuide>,
    first: ComparisonItem,
    second: ComparisonItem
) {
    Box(
        Modifier.fillMaxWidth().aspectRatio(target.aspectRatio).clip(RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // WIPE lays second full-size underneath and clips first on top; every other mode uses
        // first as the base and second as the upper layer.
        if (selection.mode == ComparisonMode.WIPE) {
            PhotoImage(model.photoPath(second.photo.relativePath), L("第二张对比照片"), Modifier.matchParentSize())
            // Only the part left of the reveal line shows the first photo
            PhotoImage(model.photoPath(first.photo.relativePath), L("第一张对比照片"), Modifier.matchParentSize().drawWithContent {
                // reveal is a fraction of the width: at 400 px wide with reveal 0.3, the left 120
                // px show the first photo and the rest shows the second.
                val width = size.width * selection.reveal
                clipRect(0f, 0f, width, size.height) { this@drawWithContent.drawContent() }
            })
            // This is drawn after both photos, so it sits above them, and it is measured against
            // the whole box.
            BoxWithConstraints(Modifier.matchParentSize()) { ComparisonSplitLine(selection) }
        } else {
            PhotoImage(model.photoPath(first.photo.relativePath), L("底图"), Modifier.matchParentSize())
            // The upper photo is drawn into a layer with the chosen opacity
            PhotoImage(model.photoPath(second.photo.relativePath), L("上层"), Modifier.matchParentSize().drawWithContent {
                // The layer makes the whole photo composite at once with the given alpha, so
                // opacity 0.4 lets 60% of the base show through. restore must follow drawContent,
                // or later drawing would stay inside the layer.
                drawContext.canvas.saveLayer(
                    Rect(Offset.Zero, size),
                    Paint().apply { alpha = selection.opacity }
                )
                drawContent()
                drawContext.canvas.restore()
            })
        }
        // The callback is remembered against the state holders themselves, not their current
        // values, so it is rebuilt only when a different holder or item is passed in.
        ComparisonGuides(
            guide = guide.value,
            pose = comparisonPose(shared, positions, guide, linked, first),
            onPose = remember(linked, guide, first) { { comparisonScreenMove(shared, positions, linked, guide, first, it) } },
            modifier = Modifier.matchParentSize()
        )
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // In OVERLAY the labels name the layer roles; otherwise each side's label comes from
            // comparing its id with pair.first.id, so swapped sides keep the correct labels.
            ComparisonBadge("${L(if (selection.mode == ComparisonMode.OVERLAY) "底图" else if (first.id == pair.first.id) "较早" else "较新")} · ${comparisonDate(first)}")
            ComparisonBadge("${L(if (selection.mode == ComparisonMode.OVERLAY) "上层" else if (second.id == pair.first.id) "较早" else "较新")} · ${comparisonDate(second)}")
        }
    }
    // The same control drives reveal in WIPE and opacity otherwise. The remembered setter writes
    // to the field the draw lambdas read.
    Slider(
        value = if (selection.mode == ComparisonMode.WIPE) selection.reveal else selection.opacity,
        onValueChange = remember(selection) { {
            if (selection.mode == ComparisonMode.WIPE) selection.reveal = it else selection.opacity = it
        } },
        modifier = Modifier.semantics { contentDescription = L(if (selection.mode == ComparisonMode.WIPE) "分割位置" else "上层照片透明度") },
        valueRange = if (selection.mode == ComparisonMode.WIPE) 0.05f..0.95f else 0f..1f
    )
}
