/*
 * Lays out a photo-editing frame sized to the enclosing constraints and, when a reference photo
 * exists, pairs it with that reference either stacked above it or drawn beneath it as an overlay.
 * Every adjustment value lives in caller-owned Compose state passed to the constructor, and a
 * gesture handler on the outer box writes to that state. invoke first works out the frame width in
 * dp and pixels and then builds one or two fixed-aspect frames in a centered column, each topped
 * by the capture guide.
 */
package com.selbenor.android.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.selbenor.android.data.CaptureSession

/**
 * Holds no state of its own, so adjustments made through gestures are visible to whoever created
 * the passed-in states and survive recomposition.
 */
internal class PhotoEditorBoxContent(
    private val reference: ComparisonEditReference?,
    private val session: CaptureSession,
    private val state: RecordsState,
    private val name: String,
    private val cameraCrop: Boolean,
    private val zoom: MutableFloatState,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
    private val turns: MutableIntState,
    private val fine: MutableFloatState,
    private val mirror: MutableState<Boolean>,
    private val overlay: MutableState<Boolean>,
    private val bitmap: MutableState<Bitmap?>,
    private val editable: @Composable (Modifier, Float) -> Unit,
    private val opacity: MutableFloatState,
) {
    /**
     * Takes the constraints scope as a parameter so the frame sizes follow the enclosing box's
     * measured limits.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Side-by-side comparison splits the available height between the two frames.
        val compareHeight = if (reference == null || overlay.value) {
            // With no reference, or with the reference overlaid in the same frame, only one frame
            // is shown, so it may use the full height.
            scope.maxHeight
        } else {
            ((scope.maxHeight - 16.dp).coerceAtLeast(0.dp) / 2)
        }
        // Example: maxHeight 616dp, maxWidth 400dp and aspect 0.75 side by side give (616−16)/2 =
        // 300dp, so the frame is 300×0.75 = 225dp wide. With a single frame, 616×0.75 = 462dp is
        // capped to 400dp.
        val frameWidth = minOf(scope.maxWidth, compareHeight * session.current.aspectRatio)
        // The gesture handler works in pixels, so at density 2 a 225dp frame becomes 450f.
        val pixelWidth = with(LocalDensity.current) { frameWidth.roundToPx().toFloat() }
        val current = bitmap.value
        // Gestures attach only when a bitmap exists, the state is not busy and the width is
        // positive. Otherwise the plain Modifier leaves the box without input handling.
        val crop = if (current != null && !state.busy && pixelWidth > 0f) {
            // Any change to these keys restarts the handler, so it never keeps using an old
            // bitmap, width, aspect or crop mode.
            Modifier.pointerInput(name, current, pixelWidth, session.current, cameraCrop) {
                gestureHandler(
                    editPreview = current,
                    session = session,
                    frameWidthPx = pixelWidth,
                    cameraCrop = cameraCrop,
                    zoom = zoom,
                    panX = panX,
                    panY = panY,
                    turns = turns,
                    fine = fine,
                    mirror = mirror,
                )
            }
        } else {
            Modifier
        }
        // The gesture modifier sits on the full-size outer box, so touches anywhere in the
        // available area reach the handler, not just those inside the edited frame.
        Box(Modifier.fillMaxSize().then(crop), contentAlignment = Alignment.Center) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (reference != null && !overlay.value) {
                    // The reference uses the same width and aspect as the edited frame, so the two
                    // line up when stacked.
                    Box(
                        Modifier.width(frameWidth).aspectRatio(session.current.aspectRatio)
                            .clip(RoundedCornerShape(16.dp)).background(Color.Black),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        PhotoImage(reference.path, L("参照照片"), Modifier.matchParentSize())
                        CaptureGuide(session.current, Modifier.matchParentSize(), true, session.guideMirrored)
                        Text(
                            L("参照"),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                                .padding(6.dp),
                        )
                    }
                }
                Box(
                    Modifier.width(frameWidth).aspectRatio(session.current.aspectRatio)
                        .clip(RoundedCornerShape(16.dp)).background(Color.Black),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Drawn before the editable content, so it sits underneath the edited image.
                    if (reference != null && overlay.value) {
                        PhotoImage(reference.path, L("参照照片"), Modifier.matchParentSize())
                    }
                    // Opacity applies only in overlay mode. In any other case the edited image is
                    // fully opaque.
                    editable(Modifier.matchParentSize(), if (reference != null && overlay.value) opacity.floatValue else 1f)
                    CaptureGuide(session.current, Modifier.matchParentSize(), true, session.guideMirrored)
                    if (reference != null) {
                        // This tag appears whenever a reference exists, at the top end, opposite
                        // the reference tag at the top start.
                        Text(
                            L("正在调整"),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(20.dp))
                                .padding(6.dp),
                        )
                    }
                }
            }
        }
    }
}
