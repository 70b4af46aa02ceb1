/*
 * Lays out the camera capture screen inside a size-constrained box. A clipped 3:4 frame holds the
 * camera preview, a capture guide, a top row of badges with a lens switch, a permission or failure
 * panel, and a bottom panel for the session. The screen state arrives as Compose state objects.
 * The composable reads `granted` and `failed` to choose between the live preview and the
 * explanation panel. It writes back only `previewSize` and `showReference`, and it sends lens
 * switching and settings failures to `vm`.
 */
package com.selbenor.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selbenor.android.R
import com.selbenor.android.data.CaptureSession

/**
 * Holds everything the screen needs so `Content` can stay parameterless. `Content` is an extension
 * on `BoxWithConstraintsScope`, so it must be called inside a `BoxWithConstraints`, which supplies
 * `maxWidth` and `maxHeight`.
 */
private class CaptureScreenBoxContent(
    private val preview: PreviewView,
    private val previewSize: MutableState<IntSize>,
    private val session: CaptureSession,
    private val front: Boolean,
    private val granted: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val vm: RecordsViewModel,
    private val state: RecordsState,
    private val zoomRatio: MutableFloatState,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val showReference: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Largest 3:4 preview that fits both the available width and height
        val maxPreviewWidth = maxWidth.coerceAtMost(maxHeight * 0.75f)
        // `aspectRatio(0.75f)` makes the height equal to the width divided by 0.75. With 400dp by
        // 480dp available, the width becomes min(400, 360) = 360dp and the height 480dp. With
        // 400dp by 600dp, the width stays 400dp and the height is about 533dp.
        Box(
            Modifier
                .width(maxPreviewWidth)
                .aspectRatio(0.75f)
                .clipToBounds(),
        ) {
        // The preview is composed only while permission is granted and the camera has not failed.
        // The factory returns the `PreviewView` passed into the class, so the same view instance
        // is reused and never created here.
        if (granted.value && !failed.value) {
            // `previewSize` gets the view's pixel size on every layout change. While the preview
            // is hidden it keeps its last value.
            AndroidView(
                factory = { preview },
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { newSize: IntSize -> previewSize.value = newSize },
            )
        }
            // The guide is drawn whether or not the preview is shown. The axis guide is turned off
            // for the front lens.
            CaptureGuide(
                session.current,
                Modifier.matchParentSize(),
                showAxisGuide = !front,
            )
            // Top bar: capture position, zoom and lens switch
            Row(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The position is shown 1-based, so the third of five targets reads as 3 and 5. If
                // `current` is not in `targets`, `indexOf` returns -1 and the position shows as 0.
                CaptureBadge(
                    stringResource(
                        R.string.capture_position,
                        session.targets.indexOf(session.current) + 1,
                        session.targets.size,
                    ),
                )
                // Reading `floatValue` here makes the badge recompose whenever the zoom ratio
                // changes.
                CaptureBadge(stringResource(R.string.camera_zoom, zoomRatio.floatValue))
                // The weighted spacer takes up the leftover width, which pushes the lens switch to
                // the right edge.
                Spacer(Modifier.weight(1f))
                // Switches between the front and back lens
                Surface(
                    onClick = { vm.toggleFront() },
                    enabled = granted.value && !state.busy,
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.5f),
                    modifier = Modifier.size(44.dp),
                ) {
                    Icon(
                        Icons.Rounded.Cameraswitch,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.padding(10.dp),
                    )
                }
            }
            // This is the exact negation of the preview condition, so exactly one of the preview
            // and this panel is shown.
            if (!granted.value || failed.value) {
                Column(
                    Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.85f))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Missing permission or camera failure: explain it and
                    // offer the way to the app's system settings
                    Text(
                        stringResource(
                            if (failed.value) R.string.camera_failed
                            else R.string.camera_permission,
                        ),
                        color = Color.White,
                    )
                    // Opens the system details page for this app through a `package:` URI. Any
                    // exception thrown by `startActivity` is caught and reported through
                    // `vm.cameraFailed()` instead of crashing.
                    TextButton(
                        onClick = {
                            try {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:${context.packageName}"),
                                    ),
                                )
                            } catch (_: Exception) {
                                vm.cameraFailed()
                            }
                        },
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    ) {
                        Text(stringResource(R.string.camera_settings))
                    }
                    // The permission request is only offered while it is not granted
                    if (!granted.value) {
                        // Requests the CAMERA permission. The Boolean result is delivered to the
                        // launcher's own registered callback, not handled here.
                        TextButton(
                            onClick = { permission.launch(Manifest.permission.CAMERA) },
                            colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                        ) { Text(stringResource(R.string.camera_permit)) }
                    }
                }
            }
            // Bottom panel with the session's targets; tapping it shows the reference
            Surface(
                onClick = { showReference.value = true },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(14.dp),
                color = Color.Black.copy(alpha = 0.65f),
            ) {
                // The whole panel is clickable and only ever sets `showReference` to true. Nothing
                // in this class sets it back to false.
                CaptureSessionContent(session)
            }
        }
    }
}
