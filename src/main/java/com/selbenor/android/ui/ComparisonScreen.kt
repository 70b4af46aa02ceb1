/*
 * Shows two photos of the same capture target for comparison, either stacked, side by side, or as
 * an overlay or wipe, with draggable guide lines or a ruler drawn over each photo.
 * ComparisonScreen builds the target list and the photo timeline from saved records and resolves
 * an earlier/later pair from the selection. It writes the resolved ids back into the selection and
 * gives each panel a pose taken from one of two maps. When linked, poses are keyed by guide type
 * only; otherwise they are keyed by guide type and photo id, and the guide menu carries the poses
 * over when the linking changes. ComparisonGuides and ComparisonRuler turn drags into new
 * poses, with fractional centers clamped to 0.05..0.95, and report them back through onPose.
 */
package com.selbenor.android.ui

import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selbenor.android.R
import com.selbenor.android.domain.CaptureTarget
import com.selbenor.android.domain.ComparisonGuide
import com.selbenor.android.domain.ComparisonItem
import com.selbenor.android.domain.ComparisonMode
import com.selbenor.android.domain.comparisonItems
import com.selbenor.android.domain.comparisonPair
import com.selbenor.android.domain.comparisonTargets

/**
 * Formats the item's day with localizedDate; the same text appears on the date buttons, the panel
 * labels and the photo description.
 */
fun comparisonDate(item: ComparisonItem): String = localizedDate(item.day())

/**
 * Returns the stored pose, or a default GuidePose when none exists yet. For example, when linked
 * with a vertical guide, both panels read shared[VERTICAL].
 */
internal fun comparisonPose(
    shared: SnapshotStateMap<ComparisonGuide, GuidePose>,
    positions: SnapshotStateMap<Pair<ComparisonGuide, String>, GuidePose>,
    guide: MutableState<ComparisonGuide>,
    linked: MutableState<Boolean>,
    item: ComparisonItem,
    forGuide: ComparisonGuide = guide.value,
): GuidePose = (if (linked.value) shared[forGuide] else positions[forGuide to item.id]) ?: GuidePose()

/**
 * Always stores under the current guide type. When linked, both panels share a single entry, so a
 * drag on either one moves the guide on both.
 */
internal fun comparisonScreenMove(
    shared: SnapshotStateMap<ComparisonGuide, GuidePose>,
    positions: SnapshotStateMap<Pair<ComparisonGuide, String>, GuidePose>,
    linked: MutableState<Boolean>,
    guide: MutableState<ComparisonGuide>,
    item: ComparisonItem,
    pose: GuidePose,
) {
    if (linked.value) shared[guide.value] = pose else positions[guide.value to item.id] = pose
}

@Composable
fun ComparisonScreen(
    state: RecordsState,
    vm: RecordsViewModel,
    selection: ComparisonSelection,
    listState: LazyListState,
    modifier: Modifier = Modifier
) {
    // The access flag controls both the early sample return below and the guide reset further
    // down.
    val access = rememberProAccess()

    // Without access, wipe and overlay modes show only the sample with an unlock action. The
    // return skips all target and pair resolution for these modes.
    if (!access.enabled && (
            selection.mode == ComparisonMode.WIPE ||
            selection.mode == ComparisonMode.OVERLAY
        )
    ) {
        ComparisonSample(
            selection = selection,
            modifier = modifier,
            plans = { ComparisonPlansSection(access::showPlans) }
        )
        return
    }
    // Recomputed only when the saved records change, not on every recomposition.
    val targets = remember(state.saved) { comparisonTargets(state.saved) }
    // Falls back to the first target when the stored targetId matches none of them. It is null
    // only when there are no targets at all.
    val selectedTarget = targets.firstOrNull { it.stableId == selection.targetId } ?: targets.firstOrNull()
    val timeline = remember(state.saved, selectedTarget) {
        // When there is no target, the timeline is an empty list rather than null.
        selectedTarget?.let { comparisonItems(state.saved, it) }.orEmpty()
    }
    // pair may be null, and the list then shows only the placeholder card; earlier and later are
    // kept only as effect keys.
    val pair = comparisonPair(timeline, selection.earlierId, selection.laterId)
    val earlier = pair?.first
    val later = pair?.second
    // Writes the resolved target and pair back into the selection so that a fallback becomes the
    // stored choice. Keying on the ids means it reruns only when the resolution actually changes.
    LaunchedEffect(selectedTarget, earlier?.id, later?.id) {
        selectedTarget?.let { selection.targetId = it.stableId }
        if (pair != null) {
            selection.earlierId = pair.first.id
            selection.laterId = pair.second.id
        }
    }
    // null means no date sheet is open; true means the earlier photo is being chosen, and false
    // the later one.
    var sheetSide by remember { mutableStateOf<Boolean?>(null) }
    var visibleColumns by remember { mutableStateOf(false) }
    var visibleRows by remember { mutableStateOf(false) }
    // Saved across configuration changes; the default is a vertical guide.
    val guideState = rememberSaveable { mutableStateOf(ComparisonGuide.VERTICAL) }
    var guide by guideState
    // Without access, any guide other than OFF is forced back to VERTICAL. This runs on first
    // composition and whenever access changes.
    LaunchedEffect(access.enabled) {
        if (!access.enabled && guide != ComparisonGuide.OFF) guide = ComparisonGuide.VERTICAL
    }
    // The ruler is offered only in vertical and side-by-side modes.
    val canShowRuler = selection.mode == ComparisonMode.VERTICAL ||
        selection.mode == ComparisonMode.SIDE_BY_SIDE
    // Switching to a mode without the ruler turns RULER into OFF, not into the vertical guide.
    LaunchedEffect(canShowRuler) {
        if (!canShowRuler && guide == ComparisonGuide.RULER) {
            guide = ComparisonGuide.OFF
        }
    }
    // Linked by default, so a guide moved on one photo moves on both.
    val linkedState = rememberSaveable { mutableStateOf(true) }
    // 联动时按参考线类型保存位置，否则按参考线与照片分别保存。
    val linkedPoses = remember { mutableStateMapOf<ComparisonGuide, GuidePose>() }
    // Keyed by the pair of guide type and photo id, so each photo keeps its own guide position.
    val panelPoses = remember { mutableStateMapOf<Pair<ComparisonGuide, String>, GuidePose>() }
    // Open flags of the toolbar's adjust and guide menus.
    val adjusting = remember { mutableStateOf(false) }
    val guidesOpen = remember { mutableStateOf(false) }

    // Uses the caller's listState, so the scroll position is owned outside this screen.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text(
                text = L("比较"),
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.ExtraBold
            )
        }
        // The mode control is shown even without a pair, so the mode can still be changed.
        item { ComparisonModeTabsItem(selection, access)(this) }
        // With no target or no pair, only the placeholder is added and return@LazyColumn stops
        // adding items. After this check, selectedTarget and pair are non-null.
        if (selectedTarget == null || pair == null) {
            item {
                Card(
                    shape = RoundedCornerShape(26.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
                ) {
                    Text(
                        text = L("至少需要两张同部位照片"),
                        modifier = Modifier.padding(24.dp),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            return@LazyColumn
        }
        item {
            Card(
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            ) {
                Row(
                    Modifier.padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Tapping a chip only writes targetId; the next composition then recomputes
                    // selectedTarget, timeline and pair from it.
                    targets.forEach { target ->
                        FilterChip(
                            selected = target.stableId == selectedTarget.stableId,
                            onClick = { selection.targetId = target.stableId },
                            label = { Text(stringResource(target.label())) }
                        )
                    }
                }
            }
        }
        // The buttons always show pair.first as earlier and pair.second as later, whatever the
        // reversal; reversal only changes the panel order below.
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ComparisonDateButton(
                    label = "较早",
                    item = pair.first,
                    modifier = Modifier.weight(1f),
                    onClick = { sheetSide = true }
                )
                // The swap button calls selection.reverse, and the left/right choice below follows
                // selection.reversed.
                IconButton(
                    onClick = selection::reverse,
                    modifier = Modifier.align(Alignment.CenterVertically)
                ) { ComparisonSwapIcon(LocalContentColor.current) }
                ComparisonDateButton(
                    label = "较晚",
                    item = pair.second,
                    modifier = Modifier.weight(1f),
                    onClick = { sheetSide = false }
                )
            }
        }
        // The toolbar's guide menu picks the guide and the linking; toggling the link carries the
        // current poses over to the other map.
        item { ComparisonToolbar(adjusting, pair, vm, selectedTarget, access, guidesOpen, selection, guideState, linkedState, canShowRuler, panelPoses, linkedPoses)(this) }
        // When not reversed, left is the earlier photo and right the later one; when reversed, the
        // later photo takes the left or top position.
        val left = if (selection.reversed) pair.second else pair.first
        val right = if (selection.reversed) pair.first else pair.second
        when (selection.mode) {
            // Each photo is its own lazy item keyed by id; the guides move only with access.
            ComparisonMode.VERTICAL -> {
                val panels = listOf(left, right)
                items(panels.size, key = { panels[it].id }) { index ->
                    ComparisonItemContent(panels, pair, selectedTarget, vm, access, linkedState, guideState, linkedPoses, panelPoses)(this, index)
                }
            }
            // Both panels share one row item with equal weight, so each takes half the width.
            ComparisonMode.SIDE_BY_SIDE -> item {
                ComparisonRowContent(left, right, pair, selectedTarget, vm, access, linkedState, guideState, linkedPoses, panelPoses)
            }
            // The remaining modes draw right over left, split by the reveal line in WIPE and
            // blended by opacity in OVERLAY.
            else -> item {
                ComparisonOverlayPanel(vm, selectedTarget, pair, selection, linkedState, linkedPoses, panelPoses, guideState, left, right)
            }
        }
    }
    // The sheet appears only while sheetSide is set and a pair exists. selection is the side being
    // changed and opposite is the other side. Choosing an item writes that side's id and closes
    // the sheet, and the next composition resolves the pair again.
    sheetSide?.let { chooseEarlier ->
        if (pair != null) {
            ComparisonDateSheet(
                items = timeline,
                selection = if (chooseEarlier) pair.first else pair.second,
                opposite = if (chooseEarlier) pair.second else pair.first,
                chooseEarlier = chooseEarlier,
                model = vm,
                onDismiss = { sheetSide = null },
                onSelect = { item ->
                    if (chooseEarlier) selection.earlierId = item.id else selection.laterId = item.id
                    sheetSide = null
                }
            )
        }
    }
}

/**
 * The date text takes the leftover width, so the chevron stays at the end even when the date wraps
 * to two lines.
 */
@Composable
private fun ComparisonDateButton(label: String, item: ComparisonItem, modifier: Modifier, onClick: () -> Unit) {
    Surface(onClick, modifier, shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.padding(10.dp)) {
            Text(
                L(label),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(comparisonDate(item), Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 2, style = MaterialTheme.typography.labelLarge)
                Icon(painterResource(R.drawable.ic_chevrons), null, Modifier.size(12.dp))
            }
        }
    }
}

@Composable
internal fun ComparisonBadge(label: String) = Text(
    label,
    Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
    color = Color.White,
    textAlign = TextAlign.Center,
    maxLines = 3,
    style = MaterialTheme.typography.labelSmall
)

/**
 * The box takes the target's aspect ratio. The photo fills it, a gradient darkens the lower half,
 * the guides sit above that, and the white labels are drawn last at the bottom.
 */
@Composable
internal fun ComparisonPanel(
    item: ComparisonItem,
    title: String,
    target: CaptureTarget,
    model: RecordsViewModel,
    guide: ComparisonGuide,
    pose: GuidePose,
    onPose: ((GuidePose) -> Unit)?,
    modifier: Modifier = Modifier
) {
    Box(
        modifier
            .fillMaxWidth()
            .aspectRatio(target.aspectRatio)
            .clip(RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // The photo description combines the localized label with the date.
        PhotoImage(model.photoPath(item.photo.relativePath), "${L(title)} ${comparisonDate(item)}", Modifier.matchParentSize())
        // Transparent down to the middle, then fading to 62% black at the bottom edge, behind the
        // white label row.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    .5f to Color.Transparent,
                    1f to Color.Black.copy(alpha = .62f)
                )
            )
        )
        ComparisonGuides(guide, pose, onPose, Modifier.matchParentSize())
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                L(title), color = Color.White,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall
            )
            Text(
                comparisonDate(item),
                color = Color.White,
                textAlign = TextAlign.Center,
                maxLines = 3,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Destructive entries use the error colour; rotation turns only the icon, not the text.
 */
@Composable
internal fun ComparisonGuideMenuItem(
    label: String,
    icon: Int,
    selected: Boolean = false,
    rotation: Float = 0f,
    destructive: Boolean = false,
    onClick: () -> Unit
) {
    // 危险操作使用错误色，其余使用常规前景色。
    val color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    DropdownMenuItem(
        text = { Text(L(label), color = color) },
        onClick = onClick,
        // A selected entry shows a check mark in place of its icon.
        leadingIcon = { ComparisonGuideMenuItemIcon(selected, icon, rotation, destructive, color)() }
    )
}

@Composable
internal fun ComparisonGuides(
    guide: ComparisonGuide,
    pose: GuidePose,
    onPose: ((GuidePose) -> Unit)?,
    modifier: Modifier
) {
    // The ruler is drawn only when there is a callback to move it; with a null onPose, ruler mode
    // draws nothing.
    if (guide == ComparisonGuide.RULER) {
        onPose?.let { ComparisonRuler(pose, it, modifier) }
        return
    }

    // center holds fractions of the panel size; for example, x = 0.5 puts the vertical line at
    // mid-width.
    val center = pose.center
    val color = MaterialTheme.colorScheme.primary
    // 拖动手势读取最新的姿态与回调。
    val currentPose = rememberUpdatedState(pose)
    val currentOnPose = rememberUpdatedState(onPose)
    // The constraints supply dp sizes for positioning the touch strips and pixel sizes for turning
    // drag deltas into fractions.
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        Canvas(Modifier.matchParentSize()) {
            // Dashes are 7dp on and 5dp off. Each guide is drawn twice, with a wider translucent
            // white stroke under a thinner primary one, so it stays visible on both light and dark
            // photos.
            val dash = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 5.dp.toPx()))
            fun drawGuide(start: Offset, end: Offset) {
                drawLine(Color.White.copy(alpha = .58f), start, end, 3.dp.toPx(), pathEffect = dash)
                drawLine(color, start, end, 1.8f.dp.toPx(), pathEffect = dash)
            }
            // Both flags can be true, which draws a crosshair.
            if (guide.vertical) {
                drawGuide(
                    Offset(size.width * center.x, 0f),
                    Offset(size.width * center.x, size.height)
                )
            }
            if (guide.horizontal) {
                drawGuide(
                    Offset(0f, size.height * center.y),
                    Offset(size.width, size.height * center.y)
                )
            }
        }
        // 透明的拖动区域覆盖在线条上，便于手指拖动。
        if (onPose != null && guide.vertical) Box(
            Modifier
                .offset(maxWidth * center.x - 22.dp)
                .width(44.dp)
                .fillMaxHeight()
                .semantics { contentDescription = L("拖动垂直辅助线") }
                .pointerInput(widthPx) { ComparisonGuidesWidthDrag(widthPx, currentOnPose, currentPose)(this) }
        )
        // This is the horizontal counterpart: a 44dp strip centred on the line by offsetting it
        // 22dp up.
        if (onPose != null && guide.horizontal) Box(
            Modifier
                .offset(y = maxHeight * center.y - 22.dp)
                .height(44.dp)
                .fillMaxWidth()
                .semantics { contentDescription = L("拖动水平辅助线") }
                .pointerInput(heightPx) { ComparisonGuidesHeightDrag(heightPx, currentOnPose, currentPose)(this) }
        )
    }
}

// 刻度尺以姿态的中心为基准绘制，并按姿态角度旋转。
@Composable
private fun ComparisonRuler(
    pose: GuidePose,
    onPose: (GuidePose) -> Unit,
    modifier: Modifier
) {
    // The gesture block is keyed on Unit, so it reads the latest pose and callback through these
    // holders instead of restarting.
    val currentPose = rememberUpdatedState(pose)
    val currentOnPose = rememberUpdatedState(onPose)
    // The Paint is created once; its text size is set again on every draw from the current
    // density.
    val text = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.White.toArgb()
            textAlign = Paint.Align.CENTER
        }
    }
    Canvas(
        modifier.semantics { contentDescription = L("刻度尺") }.pointerInput(Unit) {
            // A gesture starting near the ruler moves and turns it until every pointer lifts.
            awaitEachGesture { comparisonRulerGesture(currentPose, currentOnPose) }
        }
    ) {
        // The fractional center is converted to pixels on this canvas.
        val center = Offset(size.width * pose.center.x, size.height * pose.center.y)
        // The ruler is 80% of the shorter side. For example, a 400×600 canvas gives a length of
        // 320, so start is center.x - 160.
        val length = size.minDimension * .8f
        val start = center.x - length / 2
        val angle = pose.angle
        // Rotating about the ruler's own center keeps it in place when the angle changes.
        rotate(angle, center) {
            // The backing strip extends 6dp past each end and 12dp above and below the center
            // line.
            drawRect(
                Color.Black.copy(alpha = .48f),
                Offset(start - 6.dp.toPx(), center.y - 12.dp.toPx()),
                Size(length + 12.dp.toPx(), 24.dp.toPx())
            )
            text.textSize = 9.dp.toPx()
            // 共 21 条刻度，每 5 格一条长刻度并标注数字。
            for (step in 0..20) {
                // Ticks are spaced length/20 apart. Major ticks run from the center line to 8dp
                // below it; minor ticks run only from 4dp to 8dp below.
                val x = start + step * length / 20
                val major = step % 5 == 0
                drawLine(
                    Color.White,
                    Offset(x, center.y + 8.dp.toPx()),
                    Offset(x, center.y + (if (major) 0.dp else 4.dp).toPx()),
                    1.dp.toPx()
                )
                // The labels 0, 5, 10, 15 and 20 are drawn 2dp above the center line through the
                // native canvas, using the Android Paint.
                if (major) drawContext.canvas.nativeCanvas.drawText(step.toString(), x, center.y - 2.dp.toPx(), text)
            }
        }
    }
}
