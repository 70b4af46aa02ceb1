/*
 * The pieces CaptureScreen draws inside its viewfinder area: the square camera preview with its
 * back, reference and lens buttons, the prompt shown while the camera permission is missing, the
 * panel shown when no camera can be used, and the body of the reference dialog.
 */
package com.selbenor.android.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selbenor.android.R
import com.selbenor.android.domain.CaptureTarget

/**
 * Draws the preview full-size with a control row on top. It keeps no state: size and frontCamera
 * come from the caller, and every button only calls back. onSize fires only when the measured size
 * differs from the size passed in. Once the caller stores the new size and passes it back, later
 * layout passes at that size report nothing.
 */
@Composable
internal fun RecordViewfinder(
    previewView: PreviewView,
    frontCamera: Boolean,
    size: IntSize,
    onSize: (IntSize) -> Unit,
    onBack: () -> Unit,
    onReference: () -> Unit,
    onSwitch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        // The same PreviewView instance is reused; CaptureScreen binds the camera to it once a
        // size is known.
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize().onSizeChanged { if (it != size) onSize(it) })
        // The row comes after the preview in the Box, so it is drawn over it, pinned to the top
        // edge with an 8 dp inset.
        Row(
            Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_close), L("返回"), tint = Color.White) }
            // This empty weighted box takes all spare width. That pushes the close button to the
            // start and the other two buttons to the end.
            Box(Modifier.weight(1f))
            TextButton(onClick = onReference, colors = ButtonDefaults.textButtonColors(contentColor = Color.White)) { Text(L("参照")) }
            IconButton(onClick = onSwitch) {
                // The content description changes with frontCamera, so it follows the lens
                // currently in use.
                Icon(Icons.Rounded.Cameraswitch, if (frontCamera) L("后置镜头") else L("前置镜头"), tint = Color.White)
            }
        }
    }
}

/**
 * The three actions stack under the text, and each one only calls back, so the caller decides what
 * happens next.
 */
@Composable
internal fun CameraPermissionPrompt(onBack: () -> Unit, onRequest: () -> Unit, onSettings: () -> Unit, modifier: Modifier = Modifier) {
    CameraNotice(stringResource(R.string.camera_permission), modifier) {
        TextButton(onClick = onRequest, colors = ButtonDefaults.textButtonColors(contentColor = Color.White)) { Text(L("允许使用相机")) }
        TextButton(onClick = onSettings, colors = ButtonDefaults.textButtonColors(contentColor = Color.White)) { Text(L("打开设置")) }
        TextButton(onClick = onBack, colors = ButtonDefaults.textButtonColors(contentColor = Color.White)) { Text(L("返回")) }
    }
}

/**
 * Here modifier comes before the callback, so a trailing lambda at the call site binds to onBack.
 */
@Composable
internal fun CameraUnavailable(modifier: Modifier = Modifier, onBack: () -> Unit) {
    CameraNotice(stringResource(R.string.camera_failed), modifier) {
        TextButton(onClick = onBack, colors = ButtonDefaults.textButtonColors(contentColor = Color.White)) { Text(L("返回")) }
    }
}

/**
 * Both notices use this layout: the text, then the caller's actions, centred vertically with 8 dp
 * between items.
 */
@Composable
private fun CameraNotice(text: String, modifier: Modifier, actions: @Composable () -> Unit) {
    // The padding is chained after the caller's modifier, so it insets the content within whatever
    // size the caller gives.
    Column(
        modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = Color.White, style = MaterialTheme.typography.bodyLarge)
        actions()
    }
}

@Composable
internal fun CaptureReferenceDialogContent(target: CaptureTarget, close: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(stringResource(target.label()), style = MaterialTheme.typography.titleLarge)
        // Weight 1 gives this column all the height the title and button leave. A tall reference
        // image then scrolls instead of pushing the button out of view.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // FillWidth scales the image to the column width and keeps its aspect ratio, so its
            // height follows the image.
            Image(painterResource(target.reference()), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
            Text(stringResource(target.instruction()), style = MaterialTheme.typography.bodyLarge)
        }
        TextButton(onClick = close, modifier = Modifier.align(Alignment.End)) { Text(L("完成")) }
    }
}
