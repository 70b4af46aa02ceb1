/*
 * Fills the box with two image resources compared either by a cross-fade or by a vertical split.
 * In overlay mode the second image sits on top with selection.opacity as its alpha. Otherwise the
 * first image is clipped to the left selection.reveal fraction over the second, with a white line
 * and a round handle at that x. The handle exposes reveal as an accessibility progress value, so
 * it can be set without the drag gesture. When selection.reversed is set, descriptions and corner
 * badges swap.
 */
package com.selbenor.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

@Composable
fun BoxWithConstraintsScope.ComparisonContent(
    overlay: Boolean,
    first: Int,
    selection: ComparisonSelection,
    second: Int
) {
    if (overlay) {
        Image(
            painterResource(first),
            if (selection.reversed) L("示例 B") else L("示例 A"),
            Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        // Drawn last, so at opacity 0 only the first image shows and at 1 only the second.
        Image(
            painterResource(second),
            if (selection.reversed) L("示例 A") else L("示例 B"),
            Modifier
                .matchParentSize()
                .graphicsLayer { alpha = selection.opacity },
            contentScale = ContentScale.Crop
        )
    } else {
        // The second image is the full backdrop; the first, drawn over it, shows only left of the
        // split.
        Image(
            painterResource(second),
            if (selection.reversed) L("示例 A") else L("示例 B"),
            Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        Image(
            painterResource(first),
            if (selection.reversed) L("示例 B") else L("示例 A"),
            Modifier
                .matchParentSize()
                .drawWithContent {
                    // Only the right edge is clipped, so x from 0 to width times reveal stays
                    // visible; at reveal 0.3 in a 400px box, the first image covers 0 to 120px.
                    clipRect(
                        right = size.width * selection.reveal
                    ) {
                        this@drawWithContent.drawContent()
                    }
                },
            contentScale = ContentScale.Crop
        )
        // The divider uses the same x as the clip edge, so it always sits on the seam.
        Canvas(Modifier.matchParentSize()) {
            drawLine(
                Color.White,
                Offset(size.width * selection.reveal, 0f),
                Offset(size.width * selection.reveal, size.height),
                strokeWidth = 2.dp.toPx()
            )
        }
        // Shifting by half the 44dp width centres the handle on the split; at maxWidth 300dp and
        // reveal 0.5 it starts at 128dp.
        Box(
            Modifier
                .offset(x = maxWidth * selection.reveal - 22.dp)
                .width(44.dp)
                .fillMaxHeight()
                .semantics {
                    contentDescription = L("拖动对比分割线")
                    // Reports reveal within the same 0.05 to 0.95 range that the drag gesture
                    // enforces.
                    progressBarRangeInfo =
                        ProgressBarRangeInfo(selection.reveal, 0.05f..0.95f)
                    // Requested values are clamped into range and then accepted by returning true.
                    setProgress { value ->
                        selection.reveal = value.coerceIn(0.05f, 0.95f)
                        true
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Surface(
                Modifier.size(36.dp),
                CircleShape,
                Color.White,
                shadowElevation = 3.dp
            ) {}
        }
    }
    // Badges are added after the images in both modes, so they draw on top, and their text follows
    // the same reversed swap.
    DemoBadge(
        if (selection.reversed) "示例 B" else "示例 A",
        Modifier
            .align(
                Alignment.TopStart
            )
            .padding(10.dp)
    )
    DemoBadge(
        if (selection.reversed) "示例 A" else "示例 B",
        Modifier
            .align(
                Alignment.TopEnd
            )
            .padding(10.dp)
    )
}
