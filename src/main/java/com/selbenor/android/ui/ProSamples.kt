/*
 * Shows a free, interactive demo of the photo comparison modes using two bundled sample drawables.
 * A mode tab row, a drag-driven sample viewer, a reset and percentage row, a tilting hint card and
 * a swap button all read and write one shared ComparisonSelection: mode, reveal, opacity and
 * reversed. Gestures change reveal or opacity, the viewer and readouts draw from those values, and
 * reset or swap rewrites them. The caller's plans content sits pinned below the scrolling demo.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.CircleSlash
import com.composables.icons.lucide.GripVertical
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Undo2
import com.selbenor.android.R
import com.selbenor.android.domain.ComparisonMode
import com.selbenor.android.ui.theme.LocalYaJiDarkTheme

/**
 * Lays out one equal-width tab per ComparisonMode entry, in enum declaration order. Tapping a tab
 * only assigns selection.mode. The selected flag is exposed through semantics, so the active tab
 * is announced as selected as well as being colored primary.
 */
@Composable
fun ComparisonModeTabs(selection: ComparisonSelection, free: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        ComparisonMode.entries.forEach { mode ->
            val active = selection.mode == mode
            Surface(onClick = { selection.mode = mode }, modifier = Modifier.weight(1f).semantics { selected = active }, shape = RoundedCornerShape(12.dp), color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerLow, contentColor = if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant) {
                Row(Modifier.heightIn(min = 44.dp).padding(horizontal = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    // When free is true, the WIPE and OVERLAY tabs get a small extra label after
                    // their name; other modes never get it.
                    Text(L(mode.label), style = MaterialTheme.typography.labelLarge); if (free && mode in listOf(ComparisonMode.WIPE, ComparisonMode.OVERLAY)) Text(" ${L("体验")}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Builds the demo screen. Overlay mode is chosen by selection.mode, and every other mode falls
 * back to the wipe layout.
 */
@Composable
fun ComparisonSample(selection: ComparisonSelection, modifier: Modifier, plans: @Composable () -> Unit) {
    val overlay = selection.mode == ComparisonMode.OVERLAY
    val accent = if (LocalYaJiDarkTheme.current) Color(0xFF6BC7BA) else MaterialTheme.colorScheme.primary
    val before = R.drawable.comparison_sample_earlier
    val after = R.drawable.comparison_sample_later
    // The reversed flag swaps which sample is the base and which is drawn on top. When it is
    // false, the earlier photo is underneath and the later one is layered over it.
    val first = if (selection.reversed) after else before
    val second = if (selection.reversed) before else after
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Fits the viewer to the available height while leaving room for the rest of the column,
        // clamped between 150 and 260 dp. A maxHeight of 800 dp gives 390, capped to 260; 600 dp
        // gives 190; 500 dp gives 90, raised to 150.
        val sampleHeight = (maxHeight - 410.dp).coerceIn(150.dp, 260.dp)
        Column(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // This screen always passes free = true, so the WIPE and OVERLAY tabs carry their
                // extra label here.
                ComparisonModeTabs(selection, true)
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Text("✦ ${L("官方示例")}", modifier = Modifier.weight(1f), color = accent, fontWeight = FontWeight.SemiBold); Text(L("免费体验"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                Text(L(if (overlay) "让两张照片重叠，观察轮廓差异" else "左右拖动，感受照片之间的不同"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // Keying pointerInput on overlay restarts the detector when the mode flips, so
                // only the matching gesture is active. In overlay mode, vertical pan moves opacity
                // by pan.y/420, so a 42 px drag down adds 0.1. In wipe mode, horizontal pan is
                // divided by the viewer width, so on a 540 px viewer a 54 px drag adds 0.1. Both
                // results are clamped to the range 0 to 1.
                BoxWithConstraints(Modifier.fillMaxWidth().height(sampleHeight).clip(RoundedCornerShape(16.dp)).pointerInput(overlay) { if (overlay) detectDragGestures { _, pan -> selection.opacity = (selection.opacity + pan.y / 420f).coerceIn(0f, 1f) } else detectHorizontalDragGestures { _, pan -> selection.reveal = (selection.reveal + pan / size.width).coerceIn(0f, 1f) } }) {
                    Image(painterResource(first), L("对比前示例照片"), Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // In overlay mode the top image is faded by opacity over the base. In wipe
                    // mode it is clipped to the left reveal fraction of the width, so a reveal of
                    // 0.5 on a 400 px viewer shows the top image across the left 200 px and the
                    // base across the rest.
                    if (overlay) Image(painterResource(second), L("对比后示例照片"), Modifier.fillMaxSize().alpha(selection.opacity), contentScale = ContentScale.Crop)
                    else Image(painterResource(second), L("对比后示例照片"), Modifier.fillMaxSize().clipToBounds().drawWithContent { clipRect(right = size.width * selection.reveal) { this@drawWithContent.drawContent() } }, contentScale = ContentScale.Crop)
                    // The top-left caption names the upper image and carries the badge, while the
                    // top-right caption names the lower one; both switch text with the mode.
                    Row(Modifier.align(Alignment.TopStart).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) { Text(L(if (overlay) "透明上层" else "处理后"), color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium); DemoBadge("结构参考", Modifier) }
                    Text(L(if (overlay) "底层" else "处理前"), Modifier.align(Alignment.TopEnd).padding(12.dp), color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    // Centered drag hint. In overlay mode it is nudged left by 92 dp of end
                    // padding, and its grip icon is rotated 90 degrees to match the vertical
                    // gesture.
                    Box(Modifier.align(Alignment.Center).padding(end = if (overlay) 92.dp else 0.dp)) { Surface(shape = CircleShape, color = Color.Black.copy(alpha = .42f)) { Row(Modifier.padding(horizontal = 14.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) { Icon(Lucide.GripVertical, null, Modifier.size(16.dp).graphicsLayer { rotationZ = if (overlay) 90f else 0f }, Color.White); Text(if (overlay) L("调节透明度") else L("左右拖动"), color = Color.White, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall) } } }
                }
                // The readout shows opacity or reveal as a whole percent, truncated by toInt, so
                // 0.456 shows 45%. Reset puts both values back to 0.5 and clears reversed, but
                // leaves the mode unchanged.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Text(L(if (overlay) "上层透明度" else "分割位置"), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall); Text(String.format(appLocale(), "%d%%", ((if (overlay) selection.opacity else selection.reveal) * 100).toInt()), style = MaterialTheme.typography.bodySmall); TextButton(onClick = { selection.reveal = .5f; selection.opacity = .5f; selection.reversed = false }) { Icon(Lucide.Undo2, null, Modifier.size(15.dp), tint = accent); Text(L("恢复默认"), color = accent) } }
                // Tilts and slides the hint card from opacity: with opacity at 0.8, deltaY is 0.3,
                // rotation 6 degrees and the shift 7.2 px. Because opacity stays between 0 and 1,
                // these never exceed ±10 degrees and ±12 px. The shift applies in both modes but
                // rotation only in overlay, and the surface color is forced to white for the
                // card's content.
                MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(surface = Color.White)) { val deltaY = selection.opacity - .5f; val rotation = (deltaY * 20f).coerceIn(-10f, 10f); val horizontalOffset = (deltaY * 24f).coerceIn(-12f, 12f); Card(Modifier.fillMaxWidth().graphicsLayer { this.translationX = horizontalOffset; this.rotationZ = if (overlay) rotation else 0f }, border = BorderStroke(1.dp, Color.LightGray), elevation = CardDefaults.cardElevation(22.dp), shape = RoundedCornerShape(14.dp)) { Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) { Text(L(if (overlay) "你的手势决定透明度" else "你的手势决定分割位置"), Modifier.fillMaxWidth(), color = Color.Black, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start); Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Text(L("观察轮廓变化与边界差异"), Modifier.fillMaxWidth(), color = Color.DarkGray) } } } }
                // Toggles reversed, which swaps the base and top drawables chosen above.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Text(L("示例照片仅用于功能演示，不代表治疗前后效果。"), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall); IconButton(onClick = { selection.reversed = !selection.reversed }) { Icon(Lucide.CircleSlash, L("交换示例顺序"), Modifier.size(20.dp), tint = accent) } }
            }
            // Placed outside the weighted scroll column, so the plans content keeps its own height
            // at the bottom while the demo scrolls in the remaining space.
            Surface(color = MaterialTheme.colorScheme.background) { plans() }
        }
    }
}

/**
 * Translucent dark pill over the photo; its title is passed through L before display.
 */
@Composable
private fun DemoBadge(title: String, modifier: Modifier) = Surface(modifier = modifier, shape = RoundedCornerShape(20.dp), color = Color.Black.copy(alpha = .38f), contentColor = Color.White) { Text(L(title), Modifier.padding(horizontal = 12.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold) }
